/*
 * Builds the about, rate and purchase dialogs as MyDialogFragments, each through a creator that
 * captures the context. The purchase dialog lists the SKU strings; tapping one calls
 * billing.purchase with a listener that reports success to the BillingActivity, or shows an
 * InfoDialog on the UI thread when the purchase fails. The purchase dialog is added under a fixed
 * tag so that close_purchase_dialog can find it.
 */
package com.zalneto.hexedit.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zalneto.hexedit.BillingActivity;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.stubs.BillingService;

/**
 * The app's small fixed dialogs: about, rate and purchase.
 */
public class Dialogs
{
    /**
     * The tag shared by show_purchase_dialog and close_purchase_dialog.
     */
    private static final String PURCHASE_TAG = "purchase";

    public static void show_about_dialog(final Context context)
    {
        // MyDialogFragment.show casts the context, so context must be a FragmentActivity here and
        // in the other two methods.
        MyDialogFragment dialog = new MyDialogFragment();
        dialog.setDialogCreator(new MyDialogFragment.OnCreateDialog()
        {
            public Dialog onCreateDialog()
            {
                return new AlertDialog.Builder(context)
                        .setTitle(R.string.app_name)
                        .setMessage("Hex viewer and editor with a file manager, macros and a terminal.")
                        .setPositiveButton("OK", null).create();
            }
        });
        dialog.show(context);
    }

    public static void show_rate_dialog(final Context context)
    {
        MyDialogFragment dialog = new MyDialogFragment();
        dialog.setDialogCreator(new MyDialogFragment.OnCreateDialog()
        {
            public Dialog onCreateDialog()
            {
                return new AlertDialog.Builder(context)
                        .setTitle("Rate the app")
                        .setMessage("Do you like the app? Please rate it.")
                        .setPositiveButton("Rate", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface d, int which)
                            {
                                // If no app can open the store page, the exception is swallowed
                                // and the tap does nothing.
                                try
                                {
                                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + context.getPackageName())));
                                } catch (Exception e)
                                {
                                }
                            }
                        })
                        .setNegativeButton("Later", null).create();
            }
        });
        dialog.show(context);
    }

    /**
     * Lists the products; picking one asks the billing service to buy it.
     */
    public static void show_purchase_dialog(final Context context, final String title,
                                            final BillingService billing, final String[] skus)
    {
        MyDialogFragment dialog = new MyDialogFragment();
        dialog.setDialogCreator(new MyDialogFragment.OnCreateDialog()
        {
            public Dialog onCreateDialog()
            {
                return new AlertDialog.Builder(context)
                        .setTitle(title)
                        .setItems(skus, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface d, int which)
                            {
                                billing.purchase(skus[which], new BillingService.PurchaseListener()
                                {
                                    // context must be a BillingActivity. This callback calls
                                    // purchaseComplete directly, while the failure path posts its
                                    // work to the UI thread.
                                    public void onPurchaseComplete(String sku)
                                    {
                                        ((BillingActivity) context).purchaseComplete();
                                    }

                                    public void onPurchaseFailed(String sku, final String message)
                                    {
                                        ((Activity) context).runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                // The billing service's message is appended to the
                                                // prefix and shown as an error.
                                                InfoDialog.getInstance("Purchase failed: " + message, true).show(context);
                                            }
                                        });
                                    }
                                });
                            }
                        })
                        .setNegativeButton("Cancel", null).create();
            }
        });
        dialog.show(context, PURCHASE_TAG);
    }

    public static void close_purchase_dialog(Context context)
    {
        // Finds the dialog by its tag; when none is open, the call does nothing.
        Fragment dialog = ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag(PURCHASE_TAG);
        if (dialog != null)
            ((MyDialogFragment) dialog).dismissAllowingStateLoss();
    }
}
