/*
 * Acts as the app's main screen, holding three fragments in one content frame and showing one at a
 * time. The viewFragment index picks the one shown: 0 for the file browser, 1 for the multi-tab
 * hex editor, 2 for the start screen. onCreate reads settings, tints the action icons for the
 * theme, finds or creates the fragments, starts the shell, checks storage permission and reads the
 * launch intent. onPostResume shows the saved view and gets the shell once per process, then opens
 * any path kept from an intent. The options menu and the back button both branch on viewFragment,
 * so every view change goes through setViewFragment. Ad and purchase callbacks either request ads
 * or remove the banner, and lead to a rate dialog shown at most once.
 */
package com.zalneto.hexedit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalneto.hexedit.dialogs.DialogConsent;
import com.zalneto.hexedit.dialogs.DialogProgress;
import com.zalneto.hexedit.dialogs.Dialogs;
import com.zalneto.hexedit.dialogs.InfoDialog;
import com.zalneto.hexedit.filemanager.FileFragmentTemplate;
import com.zalneto.hexedit.filemanager.FileFragmentToolbar;
import com.zalneto.hexedit.hexviewer.Encoding;
import com.zalneto.hexedit.hexviewer.HexFragmentMultitab;
import com.zalneto.hexedit.hexviewer.HexValsEdit;
import com.zalneto.hexedit.macro.MacroInterpreter;
import com.zalneto.hexedit.macro.MacroInterpreterTemplate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;

/**
 * BUY_STATE, SUCCESS_BUY, billingManager, isPaused and the progress and banner helpers are not
 * declared in this class, so they come from the superclass.
 */
public class HexActivity extends AdActivity
{
    /**
     * Static, so it holds the most recently created instance of this activity; getActualContext
     * prefers it over the per-instance field.
     */
    private static Context context_s;
	private Context context;
	private ActionBar actionBar;
	
	/**
	 * Static queue shared by every instance. initExecDequ replaces it with a new empty list, and
	 * getExecDequ hands it to the base class.
	 */
	private static LinkedList<Runnable> exec_dequ;
	/**
	 * Shell.init gets root only when both the saved root setting and this constant are true, so
	 * with false it is never asked for root.
	 */
	public static final boolean root_mode_enabled = false;
	
	/**
	 * These ids are taken once, when the class loads, so show and hide calls with the same id
	 * refer to the same progress dialog. shell_getted stays static so the shell is asked for at
	 * most once per process; onCreate resets it on a fresh start.
	 */
	private static int progress_shell_id = DialogProgress.getID();
	private static int progress_macro_id = DialogProgress.getID();
	private static boolean shell_getted = false;
	
	/**
	 * Loaded in onCreate and tinted for the theme before being set as action bar and menu icons.
	 */
	private Drawable action_drawer, action_open, action_search,
            action_save, action_back, action_close,
			action_select, action_goto;
	private Drawable action_go_next, action_go_back, action_disable;
    private	Handler handler;
	/**
	 * Static, so the rate dialog is offered at most once per process, across activity recreations.
	 */
	private static boolean rate_requested = false;
	private static int progress_id_close = DialogProgress.getID();
    private FragmentManager fragmentManager;
    private HexFragmentMultitab hexFragment;
    private FileFragmentTemplate fileFragment;
    private StartScreenFragment startFragment;
	/**
	 * Index into fragments: 0 file browser, 1 hex editor, 2 start screen. It is saved across
	 * recreation and applied again in onPostResume.
	 */
	private int viewFragment = 2;
    /**
     * Filled by init_fragments in index order; setViewFragment uses positions 0 to 2.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
	// 应用设置
	 private SharedPreferences mSettings;
	// 启动时待打开的文件路径
    private String atOpenPath = null;
    /**
     * Set when a fullscreen ad is closed and cleared only on a fresh onCreate, so at most one
     * fullscreen ad is requested per launch.
     */
    private static boolean FULLSCREEN_AD_SHOWED;
	@Override
    public Context getActualContext()
	{
        // Falls back to the instance field only while the static one is still null.
        return context_s == null ? context : context_s;
    }

    @Override
    public void initExecDequ(){
        exec_dequ = new LinkedList<Runnable>();
    }

    @Override
    public LinkedList<Runnable> getExecDequ(){
        return exec_dequ;
    }

    @Override
    public void onFullscreenAdLoadError(){
    }

    @Override
    public void onFullscreenAdClosed(){
        FULLSCREEN_AD_SHOWED = true;
    }

    @Override
    public void onPurchasesChecked(){
        // Posted with runOnUiThread because it changes the banner and the menu; if already on the
        // UI thread the runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                // Without a purchase, the consent and ad flow starts. After a purchase, the banner
                // is removed and the menu is rebuilt.
                if (!SUCCESS_BUY){
                    requestAd();
                }
                else{
                    removeBanner();
                    invalidateOptionsMenu();
                }
            }
        });
    }

    @Override
    public void onPurchaseComplete(){
        runOnUiThread(new Runnable() {
            @Override
            public void run(){
                // Once a purchase finishes, both the purchase dialog and the consent dialog are
                // closed, whichever of them is open.
                Dialogs.close_purchase_dialog(context);
                DialogConsent.close(context);
            }
        });
    }
	
	/**
	 * Builds a new list on each call, one entry per ad network with its privacy policy address,
	 * for the consent dialog.
	 */
	public static ArrayList<DialogConsent.AdNetworksFragment.AdNetwork> getAdNetworks(){
		ArrayList<DialogConsent.AdNetworksFragment.AdNetwork> networks = new ArrayList<>();
		networks.add(new DialogConsent.AdNetworksFragment.AdNetwork(
				"AdMob",
				"https://policies.google.com/privacy"
		));
		networks.add(new DialogConsent.AdNetworksFragment.AdNetwork(
				"StartApp",
				"https://www.startapp.com/policy/privacy-policy/"
		));
		networks.add(new DialogConsent.AdNetworksFragment.AdNetwork(
				"Smaato",
				"https://www.smaato.com/privacy/"
		));
		return networks;
	}
	
	private void requestAd(){
		// Consent is asked only when neither purchase flag is set. Choosing ads records the choice
		// and then loads them. Choosing purchase opens the purchase dialog with the two product
		// ids.
		if (!BUY_STATE && !SUCCESS_BUY) {
			DialogConsent.showConsent(context, getAdNetworks(), new DialogConsent.ConsentListener() {
				@Override
				public void onAdChoice(boolean b) {
					setUserConsent(b);
					requestAdApp();
				}

				@Override
				public void onPurchaseChoice() {
					Dialogs.show_purchase_dialog(context, "移除广告许可", BillingActivity.billingManager, 
							new String[] {"hexedit_unlock_1month", "hexedit_unlock"});
				}
			}, true);
		}
	}

    /**
     * The banner loads whenever nothing is bought. A fullscreen ad is tried only once per launch
     * and only while a tab is open; otherwise the rate dialog is offered. Example: on a fresh
     * start with no tab open, the else branch runs and rate_request is called.
     */
    private void requestAdApp(){
		if (!BUY_STATE && !SUCCESS_BUY) {
			loadBannerAd();
			if (!FULLSCREEN_AD_SHOWED && hexFragment.getNowVals() != null) {
				loadFullscreenAd();
			}
			else {
				rate_request();
			}
		}
		else {
			rate_request();
		}
	}

	/**
	 * The first call starts the shell request; later calls only run the runnable, and only if the
	 * shell is already there. A runnable passed while the first request is still in progress is
	 * therefore not run.
	 */
	private void get_shell(final Runnable runnable){
		if (shell_getted)
		{
			// A path kept while paused is opened now if the shell is already there.
			if (runnable != null && Shell.shellGetted())
				runnable.run();
			return;
		}

		// Set before the thread starts, so a second resume during a slow request does not start
		// another one.
		shell_getted = true;
		// 请求shell可能较慢，显示进度
		showProgressBlk(progress_shell_id, getActualContext(), "Getting shell...");

		// Shell.getShell blocks, so it runs on a worker thread while the blocking progress dialog
		// is shown.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 尚未获得shell时请求
				if (!Shell.shellGetted())
					Shell.getShell();
				try {
					// The result is handled on the UI thread because it hides the progress dialog,
					// may open a tab and shows dialogs.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							hideProgressBlk(getActualContext(), progress_shell_id);
							if (Shell.shellGetted())
							{
								if (runnable != null)
									runnable.run();
								
								// A one-time notice. After the first successful shell the
								// root_removed flag is written, and the root-mode-removed dialog
								// appears only if the old root setting was on.
								if (!mSettings.getBoolean("root_removed", false))
								{
									if (mSettings.getBoolean("root", false))
										InfoDialog.getInstance(context.getResources().getString(R.string.info_root_mode_removed), false).show(context);
									
									mSettings.edit().putBoolean("root_removed", true).apply();
								}
							}
							else
							{
								// Shown when the shell request returned without a shell; the
								// runnable is not run in this case.
								InfoDialog.getInstance("Error: can not get shell\n\n"
										+ "If you have non-rooted device, please disable root mode in the settings", true).show(context);
							}
                        }
                    });
                }catch (Exception e){}
			}
		}).start();
	}

	@Override
	public void onResume()
	{
		// 见onPostResume()
        super.onResume();
	}
	  @Override
	  public void onPause()
	  {
		// 见onPostResume()
		super.onPause();
	  }
	  /**
	   * Here the view is chosen again and the shell is fetched on every resume. get_shell itself
	   * makes sure the request happens only once per process.
	   */
	  @Override
	  public void onPostResume()
	  {
		  super.onPostResume();  

		  // A restored hex view with no open tab falls back to the start screen. Example: after
		  // recreation viewFragment is 1 and getNowVals is null, so 2 is shown.
		  if (viewFragment == 1)
			  viewFragment = hexFragment.getNowVals() == null ? 2 : viewFragment;
	    setViewFragment(viewFragment);//选择视图的效果					
		  if (atOpenPath == null)
			 get_shell(null);
		  else
		  {
			 // A path kept by on_intent is opened only once the shell is available.
			 get_shell(new Runnable() {
				@Override
				public void run() {
				    new_tab(atOpenPath);
				    // Cleared after opening so a later resume does not open the same file again.
				    atOpenPath = null;
				   }
				});
			}
	  }
      @Override
      protected void onStart()
      {
         super.onStart();
      }
	  @Override
	  public void onDestroy()
	  {
		super.onDestroy();
	  }
	//保存实例
      @Override
      protected void onSaveInstanceState(Bundle outState)
      {
         super.onSaveInstanceState(outState);
         // onRestoreInstanceState reads this key back; the value takes effect in onPostResume
         // through setViewFragment.
         outState.putInt("view_fragment", viewFragment);//int
      }
      //回复实例
     @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
	super.onRestoreInstanceState(savedInstanceState);
       // getInt falls back to 0 if the key is missing, but onSaveInstanceState always writes it.
       viewFragment = savedInstanceState.getInt("view_fragment");//int类型的检索	
	    }
	
	    private void new_tab(String text){
            // Guarded because this is reached from the shell result and from fragment listeners,
            // which can run after the activity is destroyed. The hex view is shown first, then the
            // tab is added to it.
            if (!isDestroyed()) {
                showHexFragment();
                hexFragment.newTab(text);
            }
        }
	  /**
	   * Hides every other fragment and shows the chosen one. pos must be 0 to 2, or fragments.get
	   * throws.
	   */
	  private void setViewFragment(int pos){
		  Fragment fragment;
		  if (isDestroyed())
			  return;
		  
		  fragment = fragments.get(pos);
		  for (Fragment f : fragments) {
			  if (f != fragment)
				  fragmentManager.beginTransaction().hide(f).commitAllowingStateLoss();
		  }
		  fragmentManager.beginTransaction().show(fragment).commitAllowingStateLoss();
		  viewFragment = pos;
		  // The banner is visible only in the hex editor view.
		  if (fragment instanceof HexFragmentMultitab)
			  showBanner();
		  else
			  hideBanner();
		  // onCreateOptionsMenu branches on viewFragment, so the menu must be rebuilt after each
		  // switch.
		  invalidateOptionsMenu(); 
	  }
	  /**
	   * These three helpers give names to the indices that init_fragments sets up.
	   */
	  private void showStartFragment(){
	          setViewFragment(2);
          }
    private void showHexFragment(){
        setViewFragment(1);
    }
    private void showFileManager(){
        setViewFragment(0);
    }
	    /**
	     * 设置各个对象
	     */
	    private void init_fragments(){
          // 找不到，那么就是没有旧的了
          hexFragment = (HexFragmentMultitab) fragmentManager.findFragmentByTag("0");
          // After recreation the fragment manager already holds the fragments, so each is looked
          // up by tag before a new one is added. Tags differ from list indices: tag "0" is the hex
          // editor, but it sits at index 1.
          if (hexFragment == null){
              hexFragment = new HexFragmentMultitab();
              fragmentManager.beginTransaction().add(
                      R.id.content_frame,
                      hexFragment,
                      "0").commit();
          }
          fileFragment = (FileFragmentTemplate) fragmentManager.findFragmentByTag("1");
          if (fileFragment == null){
              fileFragment = new FileFragmentToolbar();
              fragmentManager.beginTransaction().add(
                      R.id.content_frame,
                      fileFragment,
                      "1").commit();
          }
          startFragment = (StartScreenFragment) fragmentManager.findFragmentByTag("2");
          if (startFragment == null){
              startFragment = new StartScreenFragment();
              fragmentManager.beginTransaction().add(
                      R.id.content_frame,
                      startFragment,
                      "2").commit();
          }
          // This order fixes the indices used everywhere else; reordering these lines changes what
          // each view number shows.
          fragments.add(fileFragment);  // 0
          fragments.add(hexFragment);   // 1
          fragments.add(startFragment); // 2
	    	/* 设置按钮监听 */
            startFragment.setOnClickListener(
                    new StartScreenFragment.OnClickListener() {
                @Override
                public void onOpenClick() {
                    showFileManager();
                }

                @Override
                public void onSettingsClick() {
                    startActivity(new Intent(context, SettingsActivity.class));
                }
            });

	    	/* 设置监听文件点击 */
            fileFragment.setOnFileChangeListener(
                    new FileFragmentTemplate.onFileChangeListener(){
								  @Override
								  public void onFileChange(String filename)
								  {  
                                      // Picking a file in the browser opens it in a new hex tab
                                      // and switches to the hex view.
                                      new_tab(filename);
								  }
            });

    	/* 设置标签页监听 */
            hexFragment.setTabsListener(new HexFragmentMultitab.HexTabListener() {
                @Override
                public void onTabChange() {
                    // Each tab callback checks isDestroyed before touching the menu or fragments.
                    if (!isDestroyed()) {
                        invalidateOptionsMenu();
                    }
                }

                @Override
                public void onAllTabsClosed() {
                    if (!isDestroyed()) {
                        // When the last tab closes, the start screen is shown.
                        showStartFragment();
                    }
                }

                @Override
                public void onFileManagerOpen() {
                    if (!isDestroyed()) {
                        showFileManager();
                    }
                }
            });
	    }
	    /**
	     * Stored under the "device" key by get_device and copied to HexStaticVals.device in
	     * onCreate.
	     */
	    private final int DEV_PHONE = 0, DEV_TABLET = 1;
	    private int DEVICE = 0;
        @Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Both context fields are set first, because getActualContext and the dialogs depend
			// on them.
			context = this;
			context_s = this;

			handler = new Handler(getMainLooper());
            // Named pipes go in a private app folder called "pipes".
            FifoFile.setFifoDir(context.getDir("pipes", MODE_PRIVATE).getAbsolutePath());
			
			HexStaticVals.libspath = context.getApplicationInfo().nativeLibraryDir;
			  
			/*配置文件序列化，获得Device*/
			 mSettings = getSharedPreferences("settings", MODE_PRIVATE);
			 // first_launch is true only when the "device" key is missing, which is before
			 // get_device has ever stored it.
			 HexStaticVals.first_launch = false;
			 if (!mSettings.contains("device"))
			 {
				 HexStaticVals.first_launch = true;
				 get_device();//手机或者平板
			 }
			 // apply updates the in-memory preferences at once, so this read sees the value
			 // get_device just stored.
			 DEVICE = mSettings.getInt("device", DEV_PHONE);
			 HexStaticVals.device = DEVICE;
	         //这里是用来设置主题
			 if (HexStaticVals.theme == -1)
	            HexStaticVals.theme = mSettings.getInt("theme", HexStaticVals.std_theme);
			 Encoding.setCharset(mSettings.getString("encoding_str", Encoding.getCharsetByIndex(0)));
			 //获取资源
		    Resources res = getResources();
	  		action_drawer = res.getDrawable(R.drawable.ic_drawer);
	  		action_open = res.getDrawable(R.drawable.dir);
	  		action_search = res.getDrawable(R.drawable.search);
	  		action_save = res.getDrawable(R.drawable.save);
	  		action_back = res.getDrawable(R.drawable.back);
	  		action_close = res.getDrawable(R.drawable.close);
	  		action_select = res.getDrawable(R.drawable.select_all);
	  		action_goto = res.getDrawable(R.drawable.go_to);
	  		action_go_next = res.getDrawable(R.drawable.go_next);
	  		action_go_back = res.getDrawable(R.drawable.go_back);
	  		action_disable = res.getDrawable(R.drawable.disable);
	            //加载主题
    		switch (HexStaticVals.theme)
    		{
	        	// setTheme runs before setContentView below, so the inflated views use it. Theme 1
	        	// tints the icons white and theme 0 uses a fixed colour value. Any other value
	        	// applies neither a theme nor a tint.
	        	case 1:
	    		{
	        		setTheme(R.style.AppThemeDark);
	        		action_drawer.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
	        		action_open.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
	        		action_search.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
	        		action_save.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
	        		action_back.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
	        		action_close.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
	        		action_select.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
	        		action_goto.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
	        		action_go_next.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
	        		action_go_back.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
	        		action_disable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
	    			break;
	    		}
	        	case 0:
	            {
	    			setTheme(R.style.AppTheme);
	        		action_drawer.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
	        		action_open.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
	        		action_search.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
	        		action_save.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
	        		action_back.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
	        		action_close.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
	        		action_select.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
	        		action_goto.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
	        		action_go_next.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
	        		action_go_back.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
	        		action_disable.setColorFilter(0xFF333333, PorterDuff.Mode.SRC_ATOP);
	    			break;
	    		}
    		}

            // 防止屏幕锁定
			if (mSettings.getBoolean("lockscreen", true))
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// Screen-on is requested before this unless the lockscreen setting is false.
			setContentView(R.layout.activity_hex_n);
			setAdLayout(findViewById(R.id.adLayout));
			// getActionBar can return null, depending on the theme, so every later use is
			// null-checked.
			actionBar = getActionBar();
			if (actionBar != null)
				actionBar.setDisplayHomeAsUpEnabled(true);
			  fragmentManager = getSupportFragmentManager();
			  /*
			  如果要使用Fragment，则在 onCreate()方法中使用 getSupportFragmentManager() 获取 FragmentManager实例.
								*/
			  init_fragments();
		  
			 // Initialised here, before onPostResume asks for a shell in get_shell.
			 Shell.init(context, mSettings.getBoolean("root", false) && root_mode_enabled);  //设置是否使用root
		  
		  /* 
		   Android 系统从 6.0（API 23）版本开始引入了运行时权限（Runtime Permissions）机制。
		   该机制要求开发人员在需要访问某些敏感数据或设备资源时，需要在应用程序运行时向用户申请权限。
		    开启文件管理器需要读取外部文件/目录都需要权限。
             */
			permissions_check();
			
			// Skipped on recreation, so the launch intent is not handled again.
			if (savedInstanceState == null)//开始状态
			{
			   Intent intent = getIntent();
			   if (intent != null)
			       on_intent(intent);
			}
			
			//至多显示一次，当应用打开
			if (savedInstanceState == null)//开始状态
			{
				// These statics outlive the activity instance, so they are reset only on a fresh
				// start. Each launch then gets one shell request and at most one fullscreen ad.
				shell_getted = false;
				FULLSCREEN_AD_SHOWED = false;
			}

		}
	  
		private void rate_request()
		  {
			  // The flag is set even when the activity is destroyed, so there is only one attempt
			  // per process.
			  if (rate_requested)
				  return;
			
			  if (!isDestroyed())
			  {
				  Dialogs.show_rate_dialog(getActualContext());
			  }
			
			  rate_requested = true;
		  }
		private final int PERM_REQUEST_CODE = 1;
		@SuppressLint("NewApi") private void permissions_check()
		{
		    // From API 23 on, write permission is granted at run time; the folders are created
		    // only once it is granted. Below 23 it is granted at install, so they are created at
		    // once.
		    if (Build.VERSION.SDK_INT >= 23)
		    {
		    	//首先判断应用是否已经被赋予某种权限。
		        int write = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		        if (write != PackageManager.PERMISSION_GRANTED)
		        {
					requestPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
							  PERM_REQUEST_CODE);	
		        }
		        else
		            create_temp_path();
		    }
		    else
		    {
			    create_temp_path();
		    }
		}
		//当用户允许或者拒绝这些敏感权限后，系统就会调用方法 onRequestPermissionsResult
			 @Override
		 public void onRequestPermissionsResult(int requestCode, String[] permissions,
				 int[] grantResults)
		 {
			 switch (requestCode) 
			 {
			 case PERM_REQUEST_CODE:
				 // A denied or empty result leaves the folders uncreated until the next check
				 // succeeds.
				 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				     create_temp_path();
				 break;
			 default:
				 break;
			 }
		 }
		private void create_temp_path()
		{
			// mkdirs also makes the base folder's missing parents; charsets is made inside it.
			File temp_path = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit");
			if (!temp_path.exists())
			    temp_path.mkdirs();
			File charsets_dir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit/charsets");
			if (!charsets_dir.exists())
			    charsets_dir.mkdir();
		}
	   @Override
	   public void onNewIntent(Intent intent)
	      {
	          // Intents sent to the existing instance follow the same path as the launch intent.
	          super.onNewIntent(intent);
	          on_intent(intent);
	      }


    private void on_intent(Intent intent){
        try {
            if (intent.getData() != null) {
                // A file is opened at once only when the activity is running and the shell is
                // ready. Otherwise the path waits in atOpenPath until onPostResume. Example: on a
                // cold start the shell is not ready yet, so the path is kept and opened after
                // get_shell succeeds.
                if (!isPaused() && Shell.shellGetted()) {
                    String text = intent.getData().getPath();
                    if (text != null && !text.isEmpty()) {
                        new_tab(text);
                    }
                }
                else
                    atOpenPath = intent.getData().getPath();
            }
        }
        catch (Exception e){

        }

    }
// -------------------------------------------------------------------
		 @Override
		 protected void onPostCreate(Bundle savedInstanceState)
		 {
	    	 super.onPostCreate(savedInstanceState);  
		 } 
		@Override
		public void onConfigurationChanged(Configuration newConfig)
		{
			super.onConfigurationChanged(newConfig);
		}
	   @Override//这个是选项单的监听
		public boolean onCreateOptionsMenu(Menu menu)
		{
			 // Icons are set by item position 0 to 3, so the item order in each menu resource must
			 // match. With no tab, and with a tab outside compare mode, both use hex_menu. Compare
			 // mode swaps in hex_compare_menu.
			 if (viewFragment == 1)
			 {
				 //单击上一步快捷键的图标
				 if (actionBar != null)
				 {
					  actionBar.setDisplayHomeAsUpEnabled(true);//设置为true 显示返回快捷键
					  actionBar.setHomeAsUpIndicator(action_drawer);
				 }
				
				 HexValsEdit tab_vals = hexFragment.getNowVals();
				 if (tab_vals == null)
				 {
					 getMenuInflater().inflate(R.menu.hex_menu, menu);	
					 menu.getItem(0).setIcon(action_search);
					 menu.getItem(1).setIcon(action_goto);
					 menu.getItem(2).setIcon(action_back);
					 menu.getItem(3).setIcon(action_save);
				 }
				 else if (!tab_vals.isCompareModeEnabled())
				 {
					 getMenuInflater().inflate(R.menu.hex_menu, menu);
					 menu.getItem(0).setIcon(action_search);
					 menu.getItem(1).setIcon(action_goto);
					 menu.getItem(2).setIcon(action_back);
					 menu.getItem(3).setIcon(action_save);
				 }
				 else
				 {
					 getMenuInflater().inflate(R.menu.hex_compare_menu, menu);	
					 menu.getItem(0).setIcon(action_go_back);
					 menu.getItem(1).setIcon(action_go_next);
					 menu.getItem(2).setIcon(action_disable); 
					 menu.getItem(3).setIcon(action_save);
				 }

				 // The buy item is hidden once BUY_STATE is set.
				 if (BUY_STATE)
					 menu.findItem(R.id.action_buy).setVisible(false);
			 }
			 else
				 if (viewFragment == 0)
				 {
					 if (actionBar != null)
					 {
						 actionBar.setDisplayHomeAsUpEnabled(true);
						 actionBar.setHomeAsUpIndicator(action_back);
					 }

					 getMenuInflater().inflate(R.menu.files_menu, menu);

					 if (BUY_STATE)
						 menu.findItem(R.id.action_buy).setVisible(false);
				 }
				 else
					 if (viewFragment == 2)
					 {
						 // The start screen adds no menu items and hides the home button.
						 if (actionBar != null)
						 {
							 actionBar.setDisplayHomeAsUpEnabled(false);
							 actionBar.setTitle(R.string.app_name);
						 }
					 }
	    	  return true;
		}

	    @Override
	    public boolean onOptionsItemSelected(MenuItem item)
	    {
	        // Handle item selection
	        switch (item.getItemId()) 
	        {		
	            case R.id.action_close:
	            	exit();
	            	break;
			    case R.id.action_settings:
					startActivity(new Intent(this, SettingsActivity.class));
					break;
	            case R.id.action_search:
	            	hexFragment.search_open();
	            	break;
	            case R.id.action_file_struct:
	            	hexFragment.address_open();
	            	break;
	            case R.id.action_roll_back:
	            	hexFragment.go_back();
	            	break;
	            case R.id.action_tool_panel:
				    // The tool panel opens only from the hex view, because its actions use the
				    // current tab.
				    if (viewFragment == 1)
	            	    open_tool_panel_hex();
	            	break;
	            case R.id.action_save:
	            	hexFragment.save();
	            	break;
	            case R.id.action_about:
	            	Dialogs.show_about_dialog(context);	
	            	break;
	            case R.id.action_compare_disable:
	            	hexFragment.disable_compare_mode();
					invalidateOptionsMenu();
	            	break;
	            case R.id.action_compare_next:
	            	hexFragment.compare_go_next();
	            	break;
	            case R.id.action_compare_back:
	            	hexFragment.compare_go_back();
	            	break;
	            case R.id.action_help:
	    			startActivity(new Intent(this, HelpActivity.class));
	            	break;
	            case R.id.action_back:
	            	hexFragment.go_back();
	            	break;
	        	case R.id.action_buy:
					Dialogs.show_purchase_dialog(context, "移除广告许可", billingManager, new String[] {"hexedit_unlock_1month", "hexedit_unlock"});
	        		break;
	        	case R.id.action_view_mode:
	        		hexFragment.view_mode_dialog();
	        		break;
	            default:
					break;
	        }

	        // Every branch returns super's result, including items handled above.
	        return super.onOptionsItemSelected(item);
	    }
       private void close_app()
       {
	       // Tabs and the shell are closed before the process is killed.
	       hexFragment.closeAllTabs();
           Shell.closeShell();
           android.os.Process.killProcess(android.os.Process.myPid());
       }
	   // 退出应用
       private void exit()
       {
    	   // The actual close is passed to safeCloseAllTabs as its callback, so killing the
    	   // process is left to that method's tab closing.
    	   Runnable close_blk = new Runnable() 
    	   {
			  @Override
			  public void run()
			  {
                  close_app();
                  hideProgressBlk(context, progress_id_close);
			  }
    	   };
    	   // 显示进度并安全关闭所有标签页
    	   showProgressBlk(progress_id_close, context, "Close files");
    	   hexFragment.safeCloseAllTabs(close_blk);  
       }

       /**
        * Dialog显示工具面板
        */
    private void open_tool_panel_hex()
    {
		 // Each item's position matches its case below. Case 1 reads FILENAME from the current
		 // tab.
		 String[] items = new String[]{"文件管理", "文件信息", "比较文件", "终端模拟器","宏编辑", "宏操作"};
		 AlertDialog.Builder builder = new AlertDialog.Builder(context);
		 builder.setItems(items, new DialogInterface.OnClickListener() 
		    {
					public void onClick(DialogInterface dialog, int item)
					{
						switch (item) {
							case 0:
								startActivity(new Intent(context, FileActivity.class));
								break;
							case 1:
								FileInfoDialog dialog_file = new FileInfoDialog(context,
										hexFragment.getNowVals().FILENAME);
								dialog_file.show();
								break;
							case 2:
								hexFragment.compare_files();
								break;
							case 3:
								startActivity(new Intent(context, TerminalEmulatorActivity.class));
								break;
							case 4:
								// The current tab goes to MacroActivity through a static field,
								// not through the intent.
								MacroActivity.now_vals = hexFragment.getNowVals();
								startActivity(new Intent(context, MacroActivity.class));
								break;
							case 5:
								macro_actions_open();
								break;
						}
				// The panel closes after any choice.
				dialog.cancel();
		        }
		    });
		 AlertDialog dlg = builder.create();
		 dlg.show();
	 }
	 
	 	 
  /**
   * 获取文件后缀
   */
  private String get_ext(String filename)
  {
      // Builds the text character by character and clears it at each '.', so it returns what
      // follows the last dot. Examples: "a.tar.gz" gives "gz", "README" gives "README", "file."
      // gives "".
      int length = filename.length();//获得后缀名
      String ext = "";
      for (int i = 0; i < length; i++) 
      {
    	  ext += filename.charAt(i);
          if (filename.charAt(i) == '.') 
          {
        	  ext = "";
          }
      }
	  return ext;
  }
  private String get_mime_type(String fname)
  {
	  String ext = get_ext(fname);
      // MimeTypeMap returns null for an extension it does not know.
      return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
  }

	/**
	 * A second back press within 1500 ms of the first one exits the app.
	 */
	private boolean quit_back = false;
	private void backClick() {
		if (quit_back)
			exit();
		else {
			Toast toast = Toast.makeText(getApplicationContext(),
					"再次点击退出", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 25);
			toast.show();
			quit_back = true;

			// The handler runs on the main looper, so the flag is cleared on the UI thread after
			// 1500 ms.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					quit_back = false;
				}
			}, 1500);
		}
	}


		/**
		 * 重写 onBackPressed 方法：根据视图选择退出
		 */
    @Override
    public void onBackPressed()
    {
        // In the file view, the fragment handles back first; if it returns false, the app goes to
        // the hex view when a tab is open, otherwise to the start screen. In the hex view, an
        // edited or changed tab first tries setSelection and calls go_back when that returns
        // false. An unchanged tab needs the double press to exit. On the start screen, back exits
        // at once.
        HexValsEdit now = hexFragment.getNowVals();
        
    	if (viewFragment == 0) 
    	{               
            if (!fileFragment.backButtonDevice())
            {
                if (now == null)
        		    showStartFragment();
        	    else
        		    showHexFragment();
            }
    	}
    	else
    		if (viewFragment == 1)
        		{
        			if (now != null && (now.isEdited() || now.CHANGE))
        			{
        				if(!hexFragment.setSelection(false, 0, 0))
        				    hexFragment.go_back();
        			}
        			else
                    {
                        backClick();
        			}
    	        }
                else
                    if (viewFragment == 2)
                    {
                        exit();
                    }
    }
	private int px_to_dp(int px)
	{
		// Divides by the display density and rounds half up, since adding 0.5 before the int cast
		// rounds. Example: 1080 px at density 2.75 is 392.73, plus 0.5 is 393.23, which gives 393.
		return (int)(px / getResources().getDisplayMetrics().density + 0.5f);
	}
	/**
	 * 脚本窗口
	 */
	private void macro_actions_open()
	{
		// mkdir does not create missing parents, so this relies on the base folder made by
		// create_temp_path.
		String scr = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.zalneto.hexedit/scr" ;
		File scr_file = new File(scr);
		if (!scr_file.exists())
			scr_file.mkdir();
		
		//释放宏动作和类文件
	    final String classes_dir = scr + "/classes";
		File actions_folder = new File(scr + "/actions");
		// Each bundled archive is extracted into scr only when its folder is missing, so this
		// happens on first use only.
		if (!actions_folder.exists()) 
		{
			Utils.unzip(context.getResources().openRawResource(R.raw.macro_actions), scr);
		}
		File classes_folder = new File(scr + "/classes");
		if (!classes_folder.exists()) 
		{
			Utils.unzip(context.getResources().openRawResource(R.raw.macro), scr);
		}

		final String actions_dir = Environment.getExternalStorageDirectory().getPath()
				+ "/Android/data/com.zalneto.hexedit/scr/actions";
		File f = new File(actions_dir);
		String[] names = f.list();
		// list returns null when the folder is missing or unreadable; the menu is then empty.
		if (names == null)
			names = new String[0];	
		final ArrayList<String> items = new ArrayList<>(Arrays.asList(names));
		// Sorted by name; pos in the listeners indexes this sorted list.
		Collections.sort(items);
		final MenuDialog dlg = new MenuDialog(context, "宏操作", items);
		dlg.setOnItemClickListener(new MenuDialog.onItemClickListener()
		{
			@Override
		    public void onItemClick(final int pos)
			{
				//创建子菜单
				ArrayList<String> submenu_items = new ArrayList<>(Arrays.asList("Run", "编辑", "Delete"));
				final MenuDialog submenu = new MenuDialog
						(context, items.get(pos), submenu_items);
				submenu.setOnItemClickListener(new MenuDialog.onItemClickListener()
				{
					@Override
				     public void onItemClick(int submenu_pos)
					{
						switch (submenu_pos)
						{
						// 运行
						case 0:
							// The progress dialog stays up until the interpreter calls onExec. The
							// hide goes through runOnUiThread, so it works whichever thread calls
							// onExec.
							showProgressBlk(progress_macro_id, getActualContext(), "Execute...");
							// 执行文件，关闭dialog
							MacroInterpreter interpreter = new MacroInterpreter(context, hexFragment.getNowVals(),
									actions_dir + "/" + items.get(pos), classes_dir);
							interpreter.setInterpreterListener(new MacroInterpreterTemplate.InterpreterListener() {
								@Override
								public void onExec() {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											hideProgressBlk(getActualContext(), progress_macro_id);
										}
									});
								}
							});
							interpreter.start();
							break;
						// 编辑
						case 1:
							MacroActivity.now_vals = hexFragment.getNowVals();
							Intent intent = new Intent(context, MacroActivity.class);
							// The editor receives the macro path as the "path" extra and the
							// current tab through the static field.
							intent.putExtra("path", actions_dir + "/" + items.get(pos));
						    startActivity(intent);
							break;
						case 2:
							// The file is deleted, then its entry is removed from the open menu.
							new File(actions_dir + "/" + items.get(pos)).delete();
							dlg.deleteItem(pos);
							break;
						}
						// Only the submenu closes; the macro list stays open.
						submenu.cancel();
					}
				});
				submenu.show();
		     }
		});
		dlg.show();
	}

	private void get_device()
	{
		// The shorter screen side in dp decides the device type: 500 or more is a tablet. Example:
		// 1080x2340 px at density 2.75 gives 393 and 851 dp, so the minimum is 393 and the device
		// is a phone. 1600x2560 px at density 2.0 gives 800, so the device is a tablet.
		int width = px_to_dp(Utils.get_display_width(context));
		int height = px_to_dp(Utils.get_display_height(context));
		int device_size = Math.min(width, height);
		
		SharedPreferences.Editor editor= mSettings.edit();
		if (device_size >= 500)
			editor.putInt("device", DEV_TABLET);//平板
		else
		    editor.putInt("device", DEV_PHONE);//手机
		editor.apply();
	}
}
