/*
 * Adds editing to the hex viewer. A key handler, a six-button panel and several dialogs all act on
 * the active tab's selection, held in now_vals as START_CHANGE and STOP_CHANGE. These two ends may
 * be in either order, so each action takes their min and max. Operations that change the file run
 * on a background thread between showProgressBlk and hideProgressBlk, then return to the UI thread
 * to report errors and redraw through showTab. Copy fills the static HexStaticVals.CLIPBORD buffer
 * that paste later reads, and the host context must be a TemplateProgressActivity, since each of
 * those file operations casts it.
 */
package com.zalneto.hexedit.hexviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalneto.hexedit.Errors;
import com.zalneto.hexedit.HexStaticVals;
import com.zalneto.hexedit.R;
import com.zalneto.hexedit.Utils;
import com.zalneto.hexedit.dialogs.DialogProgress;
import com.zalneto.hexedit.dialogs.InfoDialog;
import com.zalneto.hexedit.dialogs.MyDialogFragment;
import com.zalneto.hexedit.dialogs.TemplateProgressActivity;

import java.util.Arrays;

public class HexFragmentEditor extends HexFragmentViewer{
	/**
	 * Obtained once for the class and passed to every showProgressBlk and hideProgressBlk call
	 * below.
	 */
	private static int progress_id = DialogProgress.getID();

	/**
	 * Holds the last value passed to show_panel; onCreateView restores the panel to it whenever
	 * the view is rebuilt.
	 */
	private boolean SHOW_PANEL = false;

	private Drawable panel_edit;
	private Drawable panel_copy;
	private Drawable panel_macro;
	private Drawable panel_cut;
	private Drawable panel_paste;
	private Drawable panel_cut_file;
	private Drawable panel_select;

	private int separator_color;

	private ImageButton edit_button;
	private ImageButton copy_button;
	private ImageButton cut_button;
	private ImageButton paste_button;
	private ImageButton select_button;
	private ImageButton cut_file_button;

	private LinearLayout panel;

	/**
	 * The tab that all editing actions read their selection and data from. showTab replaces it,
	 * and most actions first check that it is non-null and that its file is open.
	 */
	public HexValsEdit now_vals;
	public HexValsEdit getNowVals(){
		return now_vals;
	}
	/**
	 * Listeners are attached before init() is called, so they are already in place while the new
	 * tab initialises.
	 */
	public HexValsEdit creatTab(String fileName){
		HexValsEdit new_hex_vals = new HexValsEdit(fileName);
		setValsListeners(new_hex_vals);
		new_hex_vals.init();
		return new_hex_vals;
	}
	/**
	 * now_vals is assigned first, so it already names this tab while the viewer shows it.
	 */
	public void showTab(HexValsEdit tab_vals){
		now_vals = tab_vals;
		super.showTab(tab_vals);
	}

	/**
	 * Loads the seven panel icons and tints them with one colour per theme value. For a theme
	 * other than 0 or 1 the icons stay untinted and separator_color keeps its default of 0. This
	 * runs on every onCreateView, so fresh drawables are made each time.
	 */
	private void init_icons(){
		Resources res = context.getResources();
		panel_edit = res.getDrawable(R.drawable.edit);
		panel_copy = res.getDrawable(R.drawable.copy);
		panel_macro = res.getDrawable(R.drawable.actions);
		panel_cut = res.getDrawable(R.drawable.cut);
		panel_paste = res.getDrawable(R.drawable.paste);
		panel_cut_file = res.getDrawable(R.drawable.cut_file);
		panel_select = res.getDrawable(R.drawable.select);

		switch( HexStaticVals.theme ){
		case 1:
			separator_color = 0xFFBABABA;
			panel_edit.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
			panel_macro.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
			panel_cut.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
			panel_paste.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
			panel_cut_file.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
			panel_select.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
			panel_copy.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
		break;
		case 0:
			separator_color = 0xFF333333;  
			panel_edit.setColorFilter(0xFF333333, Mode.SRC_ATOP);
			panel_macro.setColorFilter(0xFF333333, Mode.SRC_ATOP);
			panel_cut.setColorFilter(0xFF333333, Mode.SRC_ATOP);
			panel_paste.setColorFilter(0xFF333333, Mode.SRC_ATOP);
			panel_cut_file.setColorFilter(0xFF333333, Mode.SRC_ATOP);
			panel_select.setColorFilter(0xFF333333, Mode.SRC_ATOP);
			panel_copy.setColorFilter(0xFF333333, Mode.SRC_ATOP);
		break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// The icons and separator_color must exist before the panel buttons and separator below
		// are styled.
		init_icons();
		
		View v;
		// Any device value other than 1 falls back to the same layout as 0.
		switch( HexStaticVals.device ){
		case 0:
			v = inflater.inflate(R.layout.activity_hex, container, false);
			break;
		case 1:
			v = inflater.inflate(R.layout.activity_hex_tab, container, false);
			break;
		default:
			v = inflater.inflate(R.layout.activity_hex, container, false);
			break;
		}
		LinearLayout hex_layout = v.findViewById(R.id.layout);
		// The viewer's own view is nested inside this layout, so the hex view and the editor panel
		// share one screen.
		View viewer_view = super.onCreateView(inflater, container, savedInstanceState);
		hex_layout.addView(viewer_view);

		// On key down, Ctrl with C, X, V or Z runs copy, cut, paste or go_back, matched on the
		// key's display label rather than its key code. Any key without Ctrl goes to
		// keyboardEnter. Arrow keys return true to mark them consumed, so Android does not also
		// move focus away from hexView. Every other key returns false.
		hexView.setOnKeyListener(new View.OnKeyListener() {			
			public boolean onKey(View v, int key_code, KeyEvent key_event) {
				if( key_event.getAction()==KeyEvent.ACTION_DOWN ){
					if( key_event.isCtrlPressed() ){
						switch( key_event.getDisplayLabel() ){
							case 'C': copy(); break;
							case 'X': cut(); break;
							case 'V': paste(); break;
							case 'Z': go_back(); break;
						}
					}else{
						keyboardEnter(key_code, key_event);
					}

					switch( key_code ){
					case KeyEvent.KEYCODE_DPAD_UP:
					case KeyEvent.KEYCODE_DPAD_DOWN:
					case KeyEvent.KEYCODE_DPAD_LEFT:
					case KeyEvent.KEYCODE_DPAD_RIGHT:
					return true;
					}
				}
				return false;
			}
		});

		// Every selection change in the viewer shows or hides the panel to match.
		super.setOnSelectListener(new HexFragmentSimple.OnSelectListener(){
			public void onSelect(boolean selected, long start, long stop) {
				show_panel(selected);
			}
		});
		
		// Button mapping: 1 edit, 2 copy, 3 cut, 4 paste, 5 select dialog, 6 cut file.
		edit_button = v.findViewById(R.id.imageButton1);
		copy_button = v.findViewById(R.id.imageButton2);
		cut_button = v.findViewById(R.id.imageButton3);
		paste_button = v.findViewById(R.id.imageButton4);
		select_button = v.findViewById(R.id.imageButton5);
		cut_file_button = v.findViewById(R.id.imageButton6);
		panel = v.findViewById(R.id.panel);

		View separator = v.findViewById(R.id.separator_view);
		separator.setBackgroundColor(separator_color);

		// Icons, sizes and listeners must be set before show_panel, which changes the visibility
		// of each button.
		add_panel_listeners();
		show_panel(SHOW_PANEL);
		
		return v;
	}
	
	/**
	 * Moves the cursor or stretches the selection with the arrow keys and ignores all other keys.
	 * w is used as the width of one row and w*h as the number of bytes visible from NOW_POS. After
	 * any arrow key the view is redrawn and the panel is shown.
	 */
	public void keyboardEnter(int key_code, KeyEvent key_event){
		int w = hexView.get_w_col();
		int h = hexView.get_h_col();
		
		if( key_code==KeyEvent.KEYCODE_DPAD_UP 
			|| key_code==KeyEvent.KEYCODE_DPAD_DOWN
			|| key_code==KeyEvent.KEYCODE_DPAD_RIGHT
			|| key_code==KeyEvent.KEYCODE_DPAD_LEFT){
			
			// Example start point: with w=16, h=20 and NOW_POS=0, START_CHANGE becomes
			// 0+160-8-1=151. has_moved records whether the start end was the one that moved, which
			// decides below which end the scroll check follows.
			boolean has_moved = false;
			
			// with no selection yet, start from the middle of the visible area
			if( !now_vals.CHANGE )
				now_vals.START_CHANGE = now_vals.NOW_POS + w*h/2 - w/2 - 1;
			
			// With Shift, up and left pull the start back by one row or one byte, but only when
			// that stays at or above 0. Down and right push the stop forward, with no upper limit
			// checked here.
			if( key_event.isShiftPressed() ){
				switch( key_code ){
				case KeyEvent.KEYCODE_DPAD_UP:
					now_vals.CHANGE = true;
					has_moved = true;
		            if( now_vals.START_CHANGE>=w )
				    	now_vals.START_CHANGE = now_vals.START_CHANGE - w;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					now_vals.CHANGE = true;
					now_vals.STOP_CHANGE = now_vals.STOP_CHANGE + w;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					now_vals.CHANGE = true;
					now_vals.STOP_CHANGE++;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					now_vals.CHANGE = true;
					has_moved = true;
		            if( now_vals.START_CHANGE>=1 )
		            	now_vals.START_CHANGE--;
					break;
				}
				
				// Keeps START_CHANGE at or below STOP_CHANGE. For example, a fresh start point of
				// 151 with an older stop of 40 is swapped to 40..151.
				if( now_vals.STOP_CHANGE<now_vals.START_CHANGE ){
					long temp = now_vals.START_CHANGE;
					now_vals.START_CHANGE = now_vals.STOP_CHANGE;
					now_vals.STOP_CHANGE = temp;
				}
				
				// Scrolls one step when the end that moved leaves the visible window. For example,
				// with w*h=320 and NOW_POS=0, a start of 320 gives 320>=320 and scrolls down,
				// while a start below NOW_POS scrolls up.
				if( has_moved ){
					if( now_vals.START_CHANGE-now_vals.NOW_POS>=w*h )
				        hexView.scrollDown(1);
					else{
					    if( now_vals.START_CHANGE<now_vals.NOW_POS )
				            hexView.scrollUp(1);
					}
				}else{
				    if( now_vals.STOP_CHANGE-now_vals.NOW_POS>=w*h )
			            hexView.scrollDown(1);
					else{
					    if( now_vals.STOP_CHANGE<now_vals.NOW_POS )
				            hexView.scrollUp(1);
					}
				}
			}else{
				// Without Shift, a single-byte cursor moves, and setting STOP_CHANGE equal to it
				// below collapses any previous selection.
				switch( key_code ){
				case KeyEvent.KEYCODE_DPAD_UP:
					now_vals.CHANGE = true;
		            if( now_vals.START_CHANGE>=w )
		            	now_vals.START_CHANGE = now_vals.START_CHANGE - w;
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					now_vals.CHANGE = true;
					now_vals.START_CHANGE = now_vals.START_CHANGE + w;
					break;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					now_vals.CHANGE = true;
					now_vals.START_CHANGE++;
					break;
				case KeyEvent.KEYCODE_DPAD_LEFT:
					now_vals.CHANGE = true;
		            if( now_vals.START_CHANGE>=1 )
		            	now_vals.START_CHANGE--;
					break;
				}
				now_vals.STOP_CHANGE = now_vals.START_CHANGE;
				
				if( now_vals.START_CHANGE-now_vals.NOW_POS>=w*h )
			        hexView.scrollDown(1);
				else{
				    if( now_vals.START_CHANGE<now_vals.NOW_POS )
				        hexView.scrollUp(1);
				}
			}
			
			// Calls the parent showTab directly; now_vals is unchanged, so only the redraw is
			// needed.
			super.showTab(now_vals);
			show_panel(true);
		}
	}

	/**
	 * A tap runs the given listener. A long press shows the button's label through show_msg and
	 * returns true, which consumes the press so no click follows it.
	 */
	private void set_button_listeners(ImageButton but, View.OnClickListener listener, final String msg){
		but.setOnClickListener(listener);
		but.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v){
				show_msg(msg);
				return true;
			}
		});
	}

	/**
	 * Sets the six panel buttons' press effect, icon, size and margins, then wires their tap and
	 * long-press handlers.
	 */
	private void add_panel_listeners(){
		Utils.buttonEffect(edit_button);
		Utils.buttonEffect(copy_button);
		Utils.buttonEffect(cut_button);
		Utils.buttonEffect(paste_button);
		Utils.buttonEffect(select_button);
		Utils.buttonEffect(cut_file_button);

		edit_button.setBackgroundDrawable(panel_edit);
		copy_button.setBackgroundDrawable(panel_copy);
		cut_button.setBackgroundDrawable(panel_cut);
		paste_button.setBackgroundDrawable(panel_paste);
		select_button.setBackgroundDrawable(panel_select);
		cut_file_button.setBackgroundDrawable(panel_cut_file);

		// Only theme value 1 changes the panel background; any other value keeps the background
		// from the layout.
		switch( HexStaticVals.theme ){
		case 1:
			panel.setBackgroundColor(Color.rgb(48, 48, 48));
		break;
		}

		int size;
		int margin_between;
		int margin_before;
		// Sizes are given in dp and converted to pixels; any device value other than 1 uses the
		// same values as 0.
		switch( HexStaticVals.device ){
		case 0:
			size = Utils.dp_to_px(context, 30); margin_between = Utils.dp_to_px(context, 10); margin_before = Utils.dp_to_px(context, 20); break;
		case 1:
			size = Utils.dp_to_px(context, 45); margin_between = Utils.dp_to_px(context, 15); margin_before = Utils.dp_to_px(context, 28); break;
		default:
			size = Utils.dp_to_px(context, 30); margin_between = Utils.dp_to_px(context, 10); margin_before = Utils.dp_to_px(context, 20); break;
		}
		
		// The first button gets no left margin and the others get margin_before. A single
		// next_params object is shared by the five later buttons.
		LinearLayout.LayoutParams first_params = new LinearLayout.LayoutParams(size, size);
		first_params.setMargins(0, margin_between, 0, margin_between);

		LinearLayout.LayoutParams next_params = new LinearLayout.LayoutParams(size, size);
		next_params.setMargins(margin_before, margin_between, 0, margin_between);

		edit_button.setLayoutParams(first_params);
		copy_button.setLayoutParams(next_params);
		cut_button.setLayoutParams(next_params);
		paste_button.setLayoutParams(next_params);
		select_button.setLayoutParams(next_params);
		cut_file_button.setLayoutParams(next_params);

		set_button_listeners(edit_button, new View.OnClickListener() {public void onClick(View v) {edit_open();}}, "编辑");
		set_button_listeners(copy_button, new View.OnClickListener() {public void onClick(View v) {copy();}}, "复制");
		set_button_listeners(cut_button, new View.OnClickListener() {public void onClick(View v){cut();}}, "剪切");
		set_button_listeners(paste_button, new View.OnClickListener() {public void onClick(View v){paste();}}, "粘贴");
		set_button_listeners(select_button, new View.OnClickListener() {public void onClick(View v){show_select_dialog();}}, "选择面板");
		// Passes only the lower end of the selection to edit_length.
		set_button_listeners(cut_file_button, new View.OnClickListener() {public void onClick(View v){cut_file(Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE));}}, "剪切文件");
	}

	/**
	 * GONE removes the panel and buttons from the layout instead of just hiding them. Focus is
	 * handed back to hexView afterwards, so arrow and Ctrl keys keep reaching its key listener.
	 */
	public void show_panel(boolean show){
		if( show ){
			edit_button.setVisibility(View.VISIBLE);
			copy_button.setVisibility(View.VISIBLE);
			cut_button.setVisibility(View.VISIBLE);
			paste_button.setVisibility(View.VISIBLE);
			select_button.setVisibility(View.VISIBLE);
			cut_file_button.setVisibility(View.VISIBLE);
			panel.setVisibility(View.VISIBLE);
		}else{
			panel.setVisibility(View.GONE);
			edit_button.setVisibility(View.GONE);
			copy_button.setVisibility(View.GONE);
			cut_button.setVisibility(View.GONE);
			paste_button.setVisibility(View.GONE);
			select_button.setVisibility(View.GONE);
			cut_file_button.setVisibility(View.GONE);
		}
		hexView.requestFocus();
		SHOW_PANEL = show;
	}

	/**
	 * Opens a dialog to enter a selection by address. Both fields are prefilled with the current
	 * selection ends in hexadecimal, and the entered values are parsed as base 16.
	 */
	private void show_select_dialog(){
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_select);
		dialog.setCancelable(true);
		// The back button can cancel the dialog, but touches outside it cannot.
		dialog.setCanceledOnTouchOutside(false);
		
		final Button button = dialog.findViewById(R.id.button1);
		final EditText start_edit = dialog.findViewById(R.id.editText1);
		final EditText stop_edit = dialog.findViewById(R.id.editText2);
		
		start_edit.setText(Long.toString(Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE), 16));
		stop_edit.setText(Long.toString(Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE), 16));
		
		int width_dp;
		int font_size;
		// Any device value other than 1 uses the same font size and field width as 0.
		switch( HexStaticVals.device ){
			case 0: font_size = 15; width_dp = 100; break;
			case 1: font_size = 18; width_dp = 150; break;
			default: font_size = 15; width_dp = 100; break;
		}

		start_edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
		start_edit.getLayoutParams().width = Utils.dp_to_px(context, width_dp);
		stop_edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
		stop_edit.getLayoutParams().width = Utils.dp_to_px(context, width_dp);

		button.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v){
				try{
					long num1 = Long.parseLong(start_edit.getText().toString(), 16);
					long num2 = Long.parseLong(stop_edit.getText().toString(), 16);
					// The entered values may be in either order. For example, "1f" and "a" select
					// 0xa..0x1f.
					long start = Math.min(num1, num2);
					long stop = Math.max(num1, num2);
					
					setSelection(true, start, stop);
					goToSelection();
					
					dialog.cancel();
				}catch(Exception e){
					Toast.makeText(context, "Incorrect address", Toast.LENGTH_SHORT).show();
				}
			}
		});

		dialog.show();
	}
	
	/**
	 * Asks for confirmation, then runs now_vals.save() on a background thread. Only a result of 0
	 * counts as success and calls clear(); any other result, including a positive one, is shown as
	 * an error. The tab is redrawn in both cases.
	 */
	public void save(){
		MyDialogFragment mDialogFragment = new MyDialogFragment();
		mDialogFragment.setDialogCreator(new MyDialogFragment.OnCreateDialog() {
			public Dialog onCreateDialog(){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("确实要保存更改吗?");
				builder.setMessage("请注意：保存后不能返回更改!");
				
	            builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	((TemplateProgressActivity)context).showProgressBlk(progress_id, context, "Save...");
	    				new Thread(new Runnable(){
							public void run(){
								final int save_result = now_vals.save();
								
								((Activity)context).runOnUiThread(new Runnable(){
									public void run(){
										((TemplateProgressActivity)context).hideProgressBlk(context, progress_id);
										if( save_result==0 ){
											now_vals.clear();
											Toast.makeText(context, "成功", Toast.LENGTH_SHORT).show();
										}else
											InfoDialog.getInstance("Error: "+Errors.get_error_string(save_result), true).show(context);
										showTab(now_vals);
									}
								});
							}
	    				}).start();
	                }
	            });
	            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {}
	            });
	            
				return builder.create();
			}
		});
		mDialogFragment.show(context);
	}

	/**
	 * Reverts the last change through now_vals.go_back on a background thread; Ctrl+Z also calls
	 * this. Only a negative result is reported, and the view is redrawn either way.
	 */
	public void go_back(){
		if( now_vals!=null && now_vals.isFileOpened() ){
			((TemplateProgressActivity)context).showProgressBlk(progress_id, context, "Roll back...");
			new Thread(new Runnable() {
				public void run() {
					final int result = now_vals.go_back();
					((Activity)context).runOnUiThread(new Runnable() {						
						public void run() {
							((TemplateProgressActivity)context).hideProgressBlk(context, progress_id);
							if( result<0 )
								InfoDialog.getInstance("Error: "+Errors.get_error_string(result), true).show(context);
							showTab(now_vals);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Calls edit_length with the given offset on a background thread, reports a negative result
	 * and redraws.
	 */
	private void cut_file(final long start){
		if( now_vals!=null && now_vals.isFileOpened() ){
			((TemplateProgressActivity)context).showProgressBlk(progress_id, context, "Edit...");
			new Thread(new Runnable() {
				public void run() {
					final int result = now_vals.edit_length(start);
					((Activity)context).runOnUiThread(new Runnable() {						
						public void run() {
							((TemplateProgressActivity)context).hideProgressBlk(context, progress_id);
							if( result<0 )
								InfoDialog.getInstance("Error: "+Errors.get_error_string(result), true).show(context);
							showTab(now_vals);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * Returns false when no file is open, the block is too large or the read fails, and true
	 * otherwise, even when no text reaches the system clipboard. Size counts both ends: START 10
	 * and STOP 4 give start 4 and size 7.
	 */
	private boolean copy(){
		if( now_vals!=null && now_vals.isFileOpened() ){
			long start = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
			long size = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE)-start+1;
			// Limit is 65536 bytes, so a selection from 0 to 65535 passes, while 0 to 65536 (size
			// 65537) is refused.
			if( size>65536 ){
				InfoDialog.getInstance("无法复制大于10000个", false).show(context);
				return false;
			}
			
			// The static buffer is shared by all tabs and is what paste later writes back to a
			// file.
			HexStaticVals.CLIPBORD = new byte[(int)size];
			int result = now_vals.read(HexStaticVals.CLIPBORD, start, HexStaticVals.CLIPBORD.length);
			if( result<0 ){
				InfoDialog.getInstance("Error: "+Errors.get_error_string(result), true).show(context);
				return false;
			}
			
			byte chars[] = HexStaticVals.CLIPBORD;
			
			// The when_copy setting chooses the clipboard text: 4 keeps the bytes only in the app
			// buffer, 0 gives digits separated by spaces, 1 gives digits run together, 2 gives
			// characters in the current Encoding, and 3 casts each byte to a char.
			int copy_as_text = mSettings.getInt("when_copy", 0);
			if( copy_as_text==4 ) return true;
			// Above 0x4000 the bytes stay in the app buffer only. For example, size 0x4002 gives
			// 0x4001 > 0x4000, so the notice is shown and the method returns true.
			if( size-1>16384 ){
				InfoDialog.getInstance(
					"Block larger than 0x4000 will not available in the clipboard as text\n" +
					"You can change the option \"Settings->Other options->When Copy\" to \"Nothing to the clipboard\" and copy data to app buffer only", false
				).show(context);
				return true;
			}
			String s = "";
			for(int i=0; i<size; i++){
				switch( copy_as_text ){
				case 1:
				case 0:
					String str;
					// mode_dec_hex picks the digit form: 0 is hexadecimal, 1 is decimal and 2 is
					// octal. Any other value adds only the separator.
					if( mode_dec_hex==0 )
						str = to_hex_char(chars[i]);
					else
					if( mode_dec_hex==1 )
						str = to_dec_oct_char(chars[i], 10);
					else
					if( mode_dec_hex==2 )
						str = to_dec_oct_char(chars[i], 8);
					else
						str = "";

					switch( copy_as_text ){
					case 0: s += str + " "; break;
					case 1: s += str; break;
					}
					break;
				case 2:
					byte new_chars[] = new byte[Encoding.encoding_bytes];
					// A last character cut short by the selection's end is padded with zeros.
					System.arraycopy(chars, i, new_chars, 0, Math.min(new_chars.length, chars.length - i));
					s += Encoding.getString(new_chars, 0, new_chars.length).charAt(0);
					// Skips the rest of the character just decoded. With encoding_bytes=2 and 5
					// bytes, i takes 0, 2 and 4, giving three characters.
					i += Encoding.encoding_bytes - 1;
					break;
				case 3: s += (char)(chars[i]); break;
				}
			}

			// The text is built on the UI thread, so at most 0x4001 bytes are ever turned into a
			// string here.
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(s);
			return true;
		}
		return false;
	}

	private void cut(int type, boolean copy){
		// The copy reads on the UI thread and finishes before the delete or fill starts on its
		// worker thread. A copy that fails leaves the block as it is.
		if( copy && !copy() ) return;
		
		long start = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
		long stop = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
		
		// Type 0 deletes the inclusive range. Type 1 writes the same number of zero bytes over it.
		switch( type ){
		case 0:
			// A FILE_SIZE of Long.MAX_VALUE is treated as an unknown size, and deleting is refused
			// in that case.
			if( now_vals.FILE_SIZE==Long.MAX_VALUE ){
				show_msg("Unknown file size");
				return;
			}
			delete(start, stop);
			break;
		case 1:
			// The byte count can wrap when cast to int. For example, 0x80000000 bytes becomes
			// -2147483648, which this check catches.
			int size = (int)(stop-start+1);
			if( size<0 ){
				InfoDialog.getInstance("Error: it is impossible to edit more than 0x7fffffff bytes in one operation", true).show(context);
				return;
			}
			
			byte fill_bytes[] = new byte[size];
			Arrays.fill(fill_bytes, (byte)0);
			
			// The end passed here equals stop, so edit reselects exactly the zeroed range
			// afterwards.
			edit(fill_bytes, start, start+fill_bytes.length-1);
			break;
		}
	}
	/**
	 * The four menu items map to (type, copy) pairs: delete with or without copying first, and
	 * zero-fill with or without copying first.
	 */
	private void cut(){
		final String[] items = {"复制和删除块", "删除块", "复制并填充零", "填充零"};
		MyDialogFragment d = new MyDialogFragment();
		d.setDialogCreator(new MyDialogFragment.OnCreateDialog() {
			public Dialog onCreateDialog(){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						switch ( item ){
						case 0: cut(0,true); break;
						case 1: cut(0,false); break;
						case 2: cut(1,true); break;
						case 3: cut(1,false); break;
						}
						dialog.cancel();
					}
				});
				return builder.create();
			}
		});
		d.show(context);
	}
	/**
	 * Writes the app clipboard at the lower end of the selection. Overwrite uses edit_bytes for
	 * the clipboard's length, and insert uses paste_block. Pasting is refused when nothing has
	 * been copied or the file size is unknown.
	 */
	private void paste(final boolean insert){
		if( now_vals!=null && now_vals.isFileOpened() ){
			final long start = Math.min(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
			final long stop = Math.max(now_vals.START_CHANGE, now_vals.STOP_CHANGE);
			final byte clipboard[] = HexStaticVals.CLIPBORD;
			if( clipboard==null ){
				show_msg("你需要先复制");
				return;
			}
			if( now_vals.FILE_SIZE==Long.MAX_VALUE ){
				show_msg("Unknown file size");
				return;
			}
			
			((TemplateProgressActivity)context).showProgressBlk(progress_id, context, "Paste...");
			
			new Thread(new Runnable() {
				public void run() {
					int temp_result;
					if( !insert )
						temp_result = now_vals.edit_bytes(clipboard, start, clipboard.length);
					else
						temp_result = now_vals.paste_block(start, clipboard);
					final int result = temp_result;

					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							((TemplateProgressActivity)context).hideProgressBlk(context, progress_id);
							if( result<0 )
								InfoDialog.getInstance("Error: "+Errors.get_error_string(result), true).show(context);
							showTab(now_vals);
						}
					});
				}
			}).start();
		}
	}
	/**
	 * Overwrite runs at once. Insert first shows a confirmation and only pastes if the user
	 * accepts.
	 */
	private void paste(){
		final String[] items = {"覆盖", "插入"};
		MyDialogFragment dialog_item_select_m = new MyDialogFragment();
		dialog_item_select_m.setDialogCreator(new MyDialogFragment.OnCreateDialog() {
			public Dialog onCreateDialog(){
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
		    		    switch ( item ){
		    		    case 0:
		    		    	paste(false);
		    				dialog.cancel();
		    		    	break;
		    		    case 1:
	    		    		MyDialogFragment mDialogFragment = new MyDialogFragment();
							mDialogFragment.setDialogCreator(new MyDialogFragment.OnCreateDialog() {
								public Dialog onCreateDialog(){
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setMessage("此操作将更改原始文件，但您可以撤回更改");
						            builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
						                public void onClick(DialogInterface dialog, int which) {
											paste(true);
						                }
						            });
						            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						                public void onClick(DialogInterface dialog, int which) {}
						            });
						            
									return builder.create();
								}
							});
							mDialogFragment.show(context);
		    		    	break;
		    		    }
					}
				});
				return builder.create();
			}
		});
		dialog_item_select_m.show(context);
	}

	/**
	 * Removes the inclusive range start..stop through delete_block on a background thread, then
	 * reports a negative result and redraws.
	 */
	private void delete(final long start, final long stop) {
		if( now_vals!=null && now_vals.isFileOpened() ){
			((TemplateProgressActivity)context).showProgressBlk(progress_id, context, "删除块...");
			new Thread(new Runnable() {
				public void run() {
					final int result = now_vals.delete_block(start, stop);
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							((TemplateProgressActivity)context).hideProgressBlk(context, progress_id);
							if( result<0 )
								InfoDialog.getInstance("Error: "+Errors.get_error_string(result), true).show(context);
							showTab(now_vals);
						}
					});
				}
			}).start();
		}
	}

	/**
	 * The find dialog reports an end one past the match, so stop-1 turns it into the inclusive
	 * selection the viewer uses. onUpdate only redraws the tab.
	 */
	public void search_open(){
		if( now_vals!=null && now_vals.isFileOpened() ){
			DialogFind dialog = DialogFind.getInstance(now_vals);
			dialog.setOnSelectListener(new DialogFind.OnSelectListener() {
				public void onSelect(long start, long stop) {
					setSelection(true, start, stop-1);
					goToSelection();
				}
				public void onUpdate() {
			    	showTab(now_vals);
				}
			});
			dialog.show(context);
		}
	}
	/**
	 * The dialog receives the file size. A position of -1 means nothing was found, and otherwise
	 * block_size bytes are selected. For example, position 0x10 with size 4 selects 0x10..0x13.
	 */
	public void address_open(){
		if( now_vals!=null && now_vals.isFileOpened() ){
			DialogAddress dialog = new DialogAddress();
			dialog.file_size = now_vals.FILE_SIZE;
			dialog.setOnFindListener(new DialogAddress.OnFindListener() {
				public void onFind(long position, int block_size) {
					if( position!=-1 ){
						setSelection(true, position, position+block_size-1);
						goToSelection();
					}else
						show_msg("没有找到");
				}
			});
			dialog.show(context);
		}
	}
	
	/**
	 * Insert edits always ask for confirmation. Overwrite edits ask only when their last byte
	 * reaches FILE_SIZE or beyond. For example, FILE_SIZE 100 with 4 bytes at 98 gives stop 101,
	 * so the user is asked first.
	 */
	private void edit_open(){
		if( now_vals!=null && now_vals.isFileOpened() ){
			DialogEdit dialog = DialogEdit.getInstance(now_vals);
			dialog.setOnEditListener(new DialogEdit.OnEditListener() {
				public void onSelect(long start, long stop) {
					setSelection(true, start, stop);
				}
				public void onEdit(final byte[] bytes, final long start, final boolean insert) {
					if( insert ){
						MyDialogFragment mDialogFragment = new MyDialogFragment();
						mDialogFragment.setDialogCreator(new MyDialogFragment.OnCreateDialog() {
							public Dialog onCreateDialog(){
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
								builder.setMessage("此操作将更改原始文件，但您可以撤回更改");
					            builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int which) {
					                	insert_bytes(bytes, start);
					                }
					            });
					            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int which) {}
					            });
					            
								return builder.create();
							}
						});
						mDialogFragment.show(context);
					}else{
						final long stop = start+bytes.length-1;
						if( stop>=now_vals.FILE_SIZE ){
							MyDialogFragment mDialogFragment = new MyDialogFragment();
							mDialogFragment.setDialogCreator(new MyDialogFragment.OnCreateDialog() {
								public Dialog onCreateDialog(){
									AlertDialog.Builder builder = new AlertDialog.Builder(context);
									builder.setMessage("此操作更改了原始文件，但您可以返回更改\n" +
													   "(编辑部分)中的更多信息");
						            builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {
						                public void onClick(DialogInterface dialog, int which) {
						                	edit(bytes, start, stop);
						                }
						            });
						            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						                public void onClick(DialogInterface dialog, int which) {}
						            });
						            
									return builder.create();
								}
							});
							mDialogFragment.show(context);
						}else
							edit(bytes, start, stop);
					}
				}
			});
			dialog.show(context);
		}
	}
	/**
	 * The write length comes from difference.length; stop is used only to reselect the range
	 * afterwards. That selection is set even when the result is an error.
	 */
	private void edit(final byte difference[], final long start, final long stop){
		if( now_vals==null ) return;
		if( !now_vals.isFileOpened() ) return;
		((TemplateProgressActivity)context).showProgressBlk(progress_id, context, "Edit...");
		new Thread(new Runnable() {
			public void run() {
				final int result = now_vals.edit_bytes(difference, start, difference.length);
				((Activity)context).runOnUiThread(new Runnable() {
					public void run() {
						((TemplateProgressActivity)context).hideProgressBlk(context, progress_id);
						if( result<0 )
							InfoDialog.getInstance("Error: "+Errors.get_error_string(result), true).show(context);
						setSelection(true, start, stop);
						showTab(now_vals);
					}
				});
			}
		}).start();
	}
	/**
	 * Inserts the bytes at start through paste_block on a background thread, then selects
	 * start..start+length-1, so 3 bytes at 0x20 select 0x20..0x22.
	 */
	private void insert_bytes(final byte[] bytes, final long start){
		if( now_vals!=null && now_vals.isFileOpened() ){
			((TemplateProgressActivity)context).showProgressBlk(progress_id, context, "插入...");
			new Thread(new Runnable() {
				public void run() {
					final int result = now_vals.paste_block(start, bytes);
					((Activity)context).runOnUiThread(new Runnable() {
						public void run() {
							((TemplateProgressActivity)context).hideProgressBlk(context, progress_id);
							if( result<0 )
								InfoDialog.getInstance("Error: "+Errors.get_error_string(result), true).show(context);
							setSelection(true, start, start+bytes.length-1);
							showTab(now_vals);
						}
					});
				}
			}).start();
		}
	}
}
