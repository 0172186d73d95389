/*
 * Base activity for the app's screens: onCreate sets up shared state that every subclass uses, and
 * onClick sends taps on navigation-drawer items to other activities. Subclasses call
 * super.onCreate before their own setContentView. That gives them a window with no title, the
 * shared writable database, private shared preferences, the sync manager singleton, a Utils
 * instance, image display options, and initialised image and font libraries. The drawer and nav
 * view fields are left for subclasses to assign after inflating their layout, since onClick uses
 * drawerLayout for the nav button and most items.
 */
package com.valvotro.samply;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.innovattic.font.TypefaceManager;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**********************************************************/
/* Generic activity extended by activities in Samply */
/**********************************************************/

public class SamplyActivity extends FragmentActivity implements Constants, OnClickListener {
  /**
   * Never assigned in this class; a subclass must set it before a drawer-related click reaches
   * onClick.
   */
  protected DrawerLayout drawerLayout;
  protected ImageView nav;
  ImageView profile;
  TextView samplyCount;
  TextView navCount;
  TextView navName;
  TextView navEmail;
  TextView navPoints;
  RelativeLayout navHome;
  RelativeLayout navMySamply;
  RelativeLayout navMyAccount;
  RelativeLayout navInviteFriends;  
  RelativeLayout navLookUp;  
  RelativeLayout navHowItWorks;    
  RelativeLayout navTerms;
  DatabaseOpenHelper helper;
  SQLiteDatabase db;
  SharedPreferences sp;
  SamplySyncManager syncManager;
  Utils utils;
  DisplayImageOptions options;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A window feature has to be requested before content is set, so this runs before any
      // subclass calls setContentView.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      helper = DatabaseOpenHelper.getInstance(this);
      db = helper.getWritableDatabase();
      sp = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
      syncManager = SamplySyncManager.getInstance(this);
      utils = new Utils(this);

      // Universal-Image-Loader default DisplayImageOption's & Configuration setup
      options = new DisplayImageOptions.Builder()
      .cacheInMemory(true)
      .cacheOnDisk(true)
      .build();

      // Background loads run below normal thread priority and memory keeps one size per image.
      // Disk cache files are named by MD5 hash, up to 50 MiB in total. LIFO means the most
      // recently requested images load first.
      ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
      .threadPriority(Thread.NORM_PRIORITY - 2)
      .denyCacheImageMultipleSizesInMemory()
      .diskCacheFileNameGenerator(new Md5FileNameGenerator())
      .diskCacheSize(50 * 1024 * 1024) // 50 MiB
      .tasksProcessingOrder(QueueProcessingType.LIFO)
      .build();
      // The global loader is initialised from whichever subclass is created, each time one is
      // created.
      ImageLoader.getInstance().init(config);

      // InnovatticFonts
      TypefaceManager.initialize(this, R.xml.fonts);
  }
	
  @Override
  public void onClick(View v) {
	  switch(v.getId()) {
	  	// nav items
  		case R.id.nav:
          drawerLayout.openDrawer(GravityCompat.START);
  			break;
	  	// Home and My Samply start their activity without closing the drawer first; the other
	  	// items close it.
	  	case R.id.nav_home:
    		Intent home = new Intent(this, HomeActivity.class);
    		startActivity(home);
	  		break;
	  	case R.id.nav_my_samply:
    		Intent mySamply = new Intent(this, MySamplyActivity.class);
    		startActivity(mySamply);
    		break;
	  	case R.id.nav_my_account:
        drawerLayout.closeDrawer(GravityCompat.START);
    		Intent myAccount = new Intent(this, MyAccountActivity.class);
    		startActivity(myAccount);
  			break;
	  	case R.id.nav_search:
        drawerLayout.closeDrawer(GravityCompat.START);
      	Intent search = new Intent(this, SearchActivity.class);
    		startActivity(search);
      	break;
      case R.id.nav_invite_friends:
        drawerLayout.closeDrawer(GravityCompat.START);
        Intent inviteFriends = new Intent(this, InviteFriendsActivity.class);
        startActivity(inviteFriends);
        break;
  		case R.id.nav_how_it_works:
        drawerLayout.closeDrawer(GravityCompat.START);
    		Intent howItWorks = new Intent(this, HowItWorksActivity.class);
    		startActivity(howItWorks);
  			break;
  		case R.id.nav_terms:
        drawerLayout.closeDrawer(GravityCompat.START);
    		Intent terms = new Intent(this, TermsAndConditionsActivity.class);
    		startActivity(terms);
  			break;
  		case R.id.nav_email:
        drawerLayout.closeDrawer(GravityCompat.START);
        // Sends a text/html send intent carrying only a subject, with no recipient or body.
        Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
      	mailIntent.setType("text/html");
     		mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Enquiry from Samply Android App");
      	startActivity(Intent.createChooser(mailIntent, "Send Email"));	// let the user pick an email app
	  		break;
	  	default:
			break;
	  }
  }
}
