package br.com.lanlelio.smartcanvas.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.fragments.BucketsPageFragment;
import br.com.lanlelio.smartcanvas.fragments.BucketsPinnedPageFragment;
import br.com.lanlelio.smartcanvas.fragments.CardsListFragment;
import br.com.lanlelio.smartcanvas.fragments.MakeConnectionsFragment;
import br.com.lanlelio.smartcanvas.fragments.base.BaseFragment;
import br.com.lanlelio.smartcanvas.fragments.base.CategoryBaseFragment;
import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.helpers.UserDrawableHelper;
import br.com.lanlelio.smartcanvas.managers.UserManager;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.models.themes.CustomColor;
import br.com.lanlelio.smartcanvas.models.themes.Theme;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.services.notifications.RegistrationIntentService;
import br.com.lanlelio.smartcanvas.tracker.Tracker;
import br.com.lanlelio.smartcanvas.utils.DrawableUtils;
import br.com.lanlelio.smartcanvas.utils.SharedMemoryUtils;
import br.com.lanlelio.smartcanvas.views.BlankStateView;
import br.com.lanlelio.smartcanvas.views.CardView;
import br.com.lanlelio.smartcanvas.views.FABRevealLayout;
import br.com.lanlelio.smartcanvas.views.ResizableNavigationView;
import br.com.lanlelio.smartcanvas.views.ToolbarView;
import br.com.lanlelio.smartcanvas.views.hacks.FABPositionIndicatorViewHack;

import butterknife.Bind;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.util.HashMap;
import java.util.List;

/**
 * This Activity extends {@link BaseActivity} and is responsible for control and show a fragment in
 * a {@link DrawerLayout} with a navigation menu to other screens.
 */
public class CardsListActivity extends BaseActivity implements BaseFragment.OnBlankStateCallback {

    /**
     * Intent extra holding the category to be opened at start.
     */
    public final static String EXTRA_START_CATEGORY = "start_category";
    /**
     * Intent extra holding the selected toolbar spinner position.
     */
    public final static String EXTRA_SPINNER_POSITION = "spinner_position";
    /**
     * Request codes for {@link #startActivityForResult(Intent, int)}
     */
    public final static int REQUEST_CODE_CREATE_CARD = 1;
    /**
     * The underlying {@link DrawerLayout} used as a side menu.
     */
    @Bind(R.id.cards_list_layout)
    protected DrawerLayout mDrawerMenuLayout;
    /**
     * The drawer menu toggle event.
     */
    private ActionBarDrawerToggle mDrawerMenuToggle;
    /**
     * The drawer menu list view.
     */
    @Bind(R.id.menu_drawer)
    protected ResizableNavigationView mDrawerMenuNavigationView;
    /**
     * The underlying {@link NavigationView} NavigationMenuView field.
     */
    private NavigationMenuView mNavigationMenuView;
    /**
     * The underlying {@link NavigationView} header view.
     */
    protected ViewGroup mMenuHeaderView;
    /**
     * Single floating action button, configured via {@link #updateFAB}.
     */
    @Bind(R.id.floating_action_button)
    protected FloatingActionButton mFloatingActionButton;
    /**
     * Floating action menu holding mini fabs, configured via {@link #updateFAB}.
     */
    @Bind(R.id.floating_action_menu)
    protected FloatingActionMenu mFloatingActionMenu;
    /**
     * Indicator view which keeps track of whether the FAB or the FAM is in use.
     */
    @Bind(R.id.hack_fab_or_fam_representation)
    protected FABPositionIndicatorViewHack mFabOrFamHack;
    /**
     * Android circular reveal animation from each button.
     */
    @Bind(R.id.fab_circular_reveal_animation)
    protected FABRevealLayout mFABCircularRevealAnimation;
    /**
     * The current FAB configuration.
     */
    private Category.FABConfiguration mFABType;
    /**
     * Receiver that logs when the notification registration completes.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set Cards List view
        setContentView(R.layout.activity_cards_list);

        // configure drawer menu
        Category.setMenu(mDrawerMenuNavigationView.getMenu());

        // retrieve a referece for the NavigationView menu view
        mNavigationMenuView = mDrawerMenuNavigationView.getNavigationMenuView();

        // retrieve a referece for the NavigationView included header view
        mMenuHeaderView = (ViewGroup) mDrawerMenuNavigationView.getHeaderView();

        // show or hide some menu items based on user's logged in state
        mDrawerMenuNavigationView.showFakeDebugCards(false);
        mDrawerMenuNavigationView.updateMenuItemsVisibility(getCurrentUser());

        // create an action bar toggle between drawer menu and toolbar view
        // this is for show a menu inside the drawer layout
        mDrawerMenuLayout.setDrawerListener(mDrawerMenuToggle = new ActionBarDrawerToggle(this, mDrawerMenuLayout, mToolbarView, R.string.drawer_menu_open, R.string.drawer_menu_close) {
            // These overrides only delegate, which keeps the toggle icon in step with the drawer.
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        });
        // set a custom shadow, full transparent background, remove overscroll bar and enable scrollbar fadding
        mDrawerMenuLayout.setDrawerShadow(R.drawable.shadow_drawer_menu, GravityCompat.START);
        mDrawerMenuLayout.setScrimColor(getResources().getColor(R.color.black_alpha_55));
        mNavigationMenuView.setVerticalScrollBarEnabled(false);
        mNavigationMenuView.setScrollbarFadingEnabled(true);

        // create drawer menu item selected listener to handle item clicks
        mDrawerMenuNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // log menu item click
                HashMap<String, String> properties = new HashMap<String, String>();
                properties.put("Name", menuItem.toString());
                Tracker.getInstance().track("[TW16] Menu Item Clicked", properties);

                // find the category that was clicked
                Category currentSelectedCategory = Category.findCategoryByMenuItem(menuItem);

                // close the drawer menu
                mDrawerMenuLayout.closeDrawers();

                // starts with a delay for the menu close animation and change sections
                if (currentSelectedCategory != null && currentSelectedCategory.isVisible(getBaseContext(), getCurrentUser())) {
                    // Non-selectable categories are made non-checkable, so they don't stay
                    // highlighted in the drawer.
                    menuItem.setCheckable(currentSelectedCategory.isSelectable());
                    // The 768 ms delay lets the drawer close animation finish before the section
                    // is swapped. openItem then runs later on the main thread, after this listener
                    // has already returned.
                    AppHelper.runOnMainThreadWithDelay(new Runnable() {
                        @Override
                        public void run() {
                            openItem(currentSelectedCategory);
                        }
                    }, 768L);
                    // The FAB is updated at once for the clicked category, ahead of the delayed
                    // openItem, which updates it again.
                    updateFAB(currentSelectedCategory);
                }
                // Returning true marks the item as selected. This happens even when no category
                // matched or the category is not visible, in which case nothing opens.
                return true;
            }
        });
        // call sync state
        mDrawerMenuToggle.syncState();
        mDrawerMenuLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

        // set custom start and end colors
        mFABCircularRevealAnimation.setStartColor(getCurrentTheme().getAccentColor().getColor());
        // The reveal animates from the theme accent colour to its N100 background colour.
        mFABCircularRevealAnimation.setEndColor(getCurrentTheme().getBackgroundColorFromHue(Theme.Hue.N100).getColor());

        // set FAB/FAM expand event listener
        mFloatingActionMenu.setOnMenuToggleListener(new FloatingActionMenu.OnMenuToggleListener() {
            @Override
            public void onMenuToggle(boolean opened) {
                // While the menu is open, the drawer is locked in whatever state it is in: closed
                // stays closed, open stays open. It is unlocked again when the menu closes.
                mDrawerMenuLayout.setDrawerLockMode((opened ? (!mDrawerMenuLayout.isDrawerOpen(GravityCompat.START) ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_LOCKED_OPEN) : DrawerLayout.LOCK_MODE_UNLOCKED), GravityCompat.START);
            }
        });

        // create a subscribe broadcast listenr to register notifications id changes
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // logs whether the registration token has been sent
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // false is used when the token flag was never stored.
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
                Log.i(CardsListActivity.class.getSimpleName(), "GCM_TOKEN_SENT_TO_SERVER: " + sentToken);
            }
        };

        // set service to handle notification registration
        startService(new Intent(this, RegistrationIntentService.class));
    }

    @Override
    protected void onStart() {
        // The menu is closed without animation on start and on stop, so the screen never comes
        // back with it open.
        super.onStart();

        // close FAB/FAM
        mFloatingActionMenu.close(false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // close FAB/FAM
        mFloatingActionMenu.close(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The lock is reapplied on resume from the menu's current state, using the same rule as
        // the toggle listener in onCreate.
        mDrawerMenuLayout.setDrawerLockMode((mFloatingActionMenu.isOpened() ? (!mDrawerMenuLayout.isDrawerOpen(GravityCompat.START) ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_LOCKED_OPEN) : DrawerLayout.LOCK_MODE_UNLOCKED), GravityCompat.START);

        // listen for the notification registration completion broadcast
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver, new IntentFilter("registrationComplete"));

        // try to update menu and top bar if screen is already loaded, or refresh surrent screen and content
        if (screenIsLoaded()) {
            // setup toolbar spinner based on the current category
            setupToolbarSpinner(getCurrentSelectedCategory());
        } else {
            // refresh toolbar and menu with animation
            refresh();
        }

        // config header menu with user info and user cover
        configMenuHeader();

        // update FAB
        updateFAB(getCurrentSelectedCategory());
    }

    /**
     * This unregisters the receiver registered in onResume, keeping exactly one registration while
     * the screen is in the foreground.
     */
    @Override
    protected void onPause() {
        // remove registered receiver when pausing
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);

        super.onPause();
    }

    /**
     * Stores the selected spinner position in the state and in the intent.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save selected spinner position
        int spinnerPosition = getToolbarView().getSpinnerPosition();
        outState.putInt(EXTRA_SPINNER_POSITION, spinnerPosition);
        // getSpinnerPosition reads the intent extra, not the saved bundle, so the position is also
        // written into the intent.
        getIntent().putExtra(EXTRA_SPINNER_POSITION, spinnerPosition);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from card creation contracts the reveal without animation. The result code and
        // data are ignored, and other request codes do nothing.
        switch (requestCode) {
            case REQUEST_CODE_CREATE_CARD: {
                mFABCircularRevealAnimation.contractFab(false);
            }
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: an open drawer on either side closes first, then an open
        // FAB menu, then the current fragment, and only then the default action.
        if (!mDrawerMenuLayout.isDrawerOpen(GravityCompat.START) && !mDrawerMenuLayout.isDrawerOpen(GravityCompat.END)) {
            // if FAB menu is open than close on back press
            if (mFloatingActionMenu.isOpened()) {
                mFloatingActionMenu.close(true);
            }
            // give the current fragment a chance to handle the back action before closing the activity
            else {
                // checks if current fragment can handle the back action
                BaseFragment fragment = getCurrentFragment();
                // Only a CategoryBaseFragment can consume back, by returning true. Any other
                // fragment, or none, falls through to the default.
                if (fragment == null || !(fragment instanceof CategoryBaseFragment) || !((CategoryBaseFragment) fragment).onBackPressed()) {
                    super.onBackPressed();
                }
            }
        } else {
            mDrawerMenuLayout.closeDrawers();
        }
    }

    @Override
    protected void configToolbar(ActionBar actionBar, ToolbarView toolbar) {
        // define contents margins
        toolbar.setPadding(0, 0, 16, 0);

        // hide title for spinner and enable menu for drawer layout support
        actionBar.setDisplayShowTitleEnabled(false);
        // Home acts as the drawer toggle, not as an up arrow.
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setHomeButtonEnabled(true);

        // config toolbar properties and actions
        toolbar.configView(new ToolbarView.ToolbarTitleViewCallback() {
            @Override
            public void onToolbarClicked(ToolbarView toolbar) {
                try {
                    // A missing or non-section fragment raises an exception here, which is caught
                    // and printed, so a tap can't crash the screen.
                    getSectionFragment().scrollScreenToTop(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onToolbarLongClicked(ToolbarView toolbar) {
                try {
                    CategoryBaseFragment currentFragment = getSectionFragment();
                    currentFragment.scrollScreenToTop(true);
                    // A long click scrolls to the top, reloads the contents and recomputes the FAB
                    // for the fragment's category.
                    currentFragment.refreshFragment(true);
                    updateFAB(currentFragment.getCategory());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void refresh() {
        // expand toolbar to show full contents
        expandToolbar(true);

        // configure drawer menu items
        configDrawerMenu(getIntent());

        // refresh current fragment contents
        CategoryBaseFragment currentFragment = (CategoryBaseFragment) getCurrentFragment();
        // The refresh is skipped when no section fragment exists yet.
        if (currentFragment != null) {
            currentFragment.requestUpdateContents(true);
        }
    }

    @Override
    public BaseFragment getCurrentFragment() {
        // gets the Support FragmentManager to access v4.Fragment(s)
        FragmentManager fragmentManager = getSupportFragmentManager();
        // This returns null before any section has been committed.
        Fragment currentFragment = fragmentManager.findFragmentByTag(getClass().getSimpleName());
        return (BaseFragment) currentFragment;        // return current fragment
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_cards_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The known items are handled here. Any other id is passed to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_menu_notifications: {
                openNotificationsActivity();
            }
            break;
            case R.id.action_menu_search: {
                openSearchActivity();
            }
            break;
            case R.id.action_menu_matches: {
                openMatchesActivity();
            }
            break;
            default: {
                handled = super.onOptionsItemSelected(item);
            }
            break;
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The category can be null before a section is selected. Exceptions are swallowed so the
        // menu is still prepared.
        try {
            // get current section category object
            Category category = getCurrentSelectedCategory();

            // get current theme
            CustomColor toolbarColor = getCurrentTheme().getToolbarColor();
            // DARK is used when the theme defines no toolbar colour.
            CustomColor.Contrast toolbarContrast = (toolbarColor != null) ? toolbarColor.getContrast() : CustomColor.Contrast.DARK;

            // loop active menu items
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);

                // search item
                if (menuItem.getItemId() == R.id.action_menu_search) {
                    menuItem.setIcon(menuItem.getIcon());
                    DrawableUtils.applyColorFilter(menuItem.getIcon(), toolbarContrast, ToolbarView.getDefaultViewType(getToolbarView()));
                    // Each item is shown and enabled only when the current category offers that
                    // menu.
                    menuItem.setVisible(category.hasSearchMenu());
                    menuItem.setEnabled(category.hasSearchMenu());
                }

                // notifications item
                if (menuItem.getItemId() == R.id.action_menu_notifications) {
                    // highlight the icon when there are new notifications
                    if (getConfigManager().hasNewCardNotification()) {
                        // The highlighted icon, tinted as checked, shows there are new card
                        // notifications.
                        menuItem.setIcon(R.drawable.ic_action_notifications_highlighted);
                        DrawableUtils.applyColorFilter(menuItem.getIcon(), toolbarContrast, ToolbarView.getCheckedViewType(getToolbarView()));
                    } else {
                        menuItem.setIcon(R.drawable.ic_action_notifications_normal);
                        DrawableUtils.applyColorFilter(menuItem.getIcon(), toolbarContrast, ToolbarView.getDefaultViewType(getToolbarView()));
                    }

                    // update visibilty state
                    menuItem.setVisible(category.hasNotificationMenu());
                    menuItem.setEnabled(category.hasNotificationMenu());
                }

                // matches item
                if (menuItem.getItemId() == R.id.action_menu_matches) {
                    // update visibilty state
                    menuItem.setVisible(category.hasMatchesMenu());
                    menuItem.setEnabled(category.hasMatchesMenu());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Gets current selected category.
     */
    public Category getCurrentSelectedCategory() {
        return Category.findCategoryByMenuItem(mDrawerMenuNavigationView.getSelectedMenuItem());
    }

    /**
     * Set current selected category, or the default one when null.
     */
    public void setCurrentSelectedCategory(Category category) {
        // A null category selects the default start category.
        mDrawerMenuNavigationView.setSelectedMenuItem(((category != null) ? category.getMenuItem() : ConstantsHelper.DEFAULT_START_CATEGORY.getMenuItem()));
    }

    /**
     * Gets spinner position value.
     */
    public int getSpinnerPosition(Category category) {
        // A position stored in the intent wins. Without one, the default is the index
        // Category.SubCategory computes for this category and the authenticated user.
        return getIntent().getIntExtra(EXTRA_SPINNER_POSITION, Category.SubCategory.getItemIndex(category, getAuthUser()));
    }

    /**
     * Gets current fragment category.
     */
    public Category getCategory() {
        CategoryBaseFragment currentFragment = getSectionFragment();
        // This is null when no section fragment is present, and likewise for getSubCategory.
        return (currentFragment != null) ? currentFragment.getCategory() : null;
    }

    /**
     * Gets current fragment subcategory.
     */
    public Category.SubCategory getSubCategory() {
        CategoryBaseFragment currentFragment = getSectionFragment();
        return (currentFragment != null) ? currentFragment.getSubCategory() : null;
    }

    /**
     * Check if current screen is loaded, i.e., if the menu item is the same from the current fragment.
     */
    private boolean screenIsLoaded() {
        CategoryBaseFragment currentFragment = getSectionFragment();
        Category currentCategory = getCurrentSelectedCategory();
        // Loaded means a section fragment exists, a category is selected, and the fragment's
        // category is that same object (compared with ==).
        return (currentFragment != null && currentCategory != null && currentFragment.getCategory() == currentCategory);
    }

    /**
     * Config current section defined by the {@link #EXTRA_START_CATEGORY} extra, opening it and updating the FAB.
     */
    private void configDrawerMenu(Intent intent) {
        // current category to open
        setCurrentSelectedCategory((Category) intent.getSerializableExtra(EXTRA_START_CATEGORY));
        // The category is read back after setting it, because a null extra selects the default
        // start category instead.
        Category currentCategory = getCurrentSelectedCategory();

        // open current item
        openItem(currentCategory);
        updateFAB(currentCategory);
    }

    /**
     * Configures user info in the menu header and sets it's cover photo if exists.
     */
    private void configMenuHeader() {
        // Without a header view, nothing is configured.
        if (mMenuHeaderView != null) {
            User user = getCurrentUser();

            // configure photo and user name
            if (user != null) {
                // configure user photo and name
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openProfileActivity();
                    }
                };

                // photo
                ImageView userPhoto = (ImageView) mMenuHeaderView.findViewById(R.id.menu_user_photo);
                UserDrawableHelper.loadUserPhoto(this, userPhoto, user, null, null, getResources().getDimensionPixelSize(R.dimen.menu_header_author_size));
                userPhoto.setOnClickListener(clickListener);

                // name
                TextView userName = (TextView) mMenuHeaderView.findViewById(R.id.menu_user_name);
                // An anonymous user is shown with the generic name and with the email hidden and
                // blanked.
                userName.setText(user.isAnonymous() ? getString(R.string.general_anonymous_user) : user.getName());
                userName.setOnClickListener(clickListener);

                // email
                TextView userEmail = (TextView) mMenuHeaderView.findViewById(R.id.menu_user_email);
                userEmail.setVisibility(user.isAnonymous() ? View.GONE : View.VISIBLE);
                userEmail.setText(user.isAnonymous() ? "" : user.getEmail());
                userEmail.setOnClickListener(clickListener);
            }

            // load and resize the user cover, if the user has one
            ImagesLoaderHelper.Image cover = (user != null) ? new ImagesLoaderHelper.Image(user.getCover()).size(mMenuHeaderView.getWidth(), mMenuHeaderView.getHeight()) : null;
            // load user cover
            if (cover != null && cover.isValid()) {
                ImagesLoaderHelper.load(getApplicationContext(), cover, new ImagesLoaderHelper.ImageLoaderCallback() {
                    @Override
                    public void onImageLoaded(ImagesLoaderHelper.Image image, Bitmap bitmap) {
                        // executes the action
                        Log.i(CardsListActivity.class.getSimpleName(), "onImageLoaded -> " + bitmap.getWidth() + " x " + bitmap.getHeight());
                        // alpha 64 of 255 is black at about 25 %, applied with DARKEN over the
                        // cover bitmap.
                        mMenuHeaderView.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                        applyAlphaColorFiler(mMenuHeaderView.getBackground(), 64);
                    }

                    @Override
                    public void onImageLoadError(ImagesLoaderHelper.Image image, Exception error) {
                        // logs the error
                        Log.e(CardsListActivity.class.getSimpleName(), "onImageLoadError", error);
                        // On failure the default header drawable is used. An alpha of -1 skips the
                        // darkening filter.
                        mMenuHeaderView.setBackgroundResource(R.drawable.app_menu_header);
                        applyAlphaColorFiler(mMenuHeaderView.getBackground(), -1);
                    }

                    private void applyAlphaColorFiler(Drawable background, int alpha) {
                        // A negative alpha or a missing background leaves the header unfiltered.
                        if (background != null && alpha >= 0) {
                            mMenuHeaderView.getBackground().setColorFilter(new PorterDuffColorFilter(Color.argb(alpha, 0, 0, 0), PorterDuff.Mode.DARKEN));
                        }
                    }
                });
            }
        }
    }

    /**
     * Retrieves fragment cards controller instance of this activity.
     */
    private CategoryBaseFragment getSectionFragment() {
        return (CategoryBaseFragment) getCurrentFragment();
    }

    /**
     * Open current item and configures the current fragment contents hierarchy.
     */
    private void openItem(Category category) {
        // retrieve current screen type for item id
        Category.ScreenType screenType = category.getScreenType();

        // try to create the current screen fragment
        CategoryBaseFragment currentFragment = getSectionFragment();
        // With no screen type and an existing fragment, the current fragment is refreshed in place
        // and no section is switched.
        if (screenType == null && currentFragment != null) {
            if (currentFragment != null) {
                currentFragment.refreshFragment(false);
            }
        } else {
            // The four card list types open with the category's own default subcategory. Calendar
            // events use the generic default for the authenticated user.
            switch (screenType) {
                case SEPARATED_CARDS_LIST:
                case PINNED_CARDS_LIST:
                case CARDS_LIST:
                case CARDS_SWIPE: {
                    changeSection(category, category.getDefaultSubCategory());
                }
                break;
                case CALENDAR_EVENTS: {
                    changeSection(category, Category.SubCategory.getDefault(getAuthUser()));
                }
                break;
                case URL_WEBVIEW: {
                    openLink(category);
                }
                break;
                case DIALOG: {
                    openDialog(category);
                }
                break;
                // Any other screen type shows a generic error and sends a log message naming the
                // type.
                default: {
                    // shows a fatal error for unhandled action
                    showSnackbar(R.string.general_generic_error);
                    AppHelper.logMessageInCrashlytics("CardsListActivity.openItem() failed to handle unknown screen type: " + screenType);
                }
                break;
            }
        }

        // The FAB always follows the opened category, including link and dialog items that don't
        // replace the fragment.
        updateFAB(category);
    }

    /**
     * Changed current section.
     */
    private void changeSection(Category category, Category.SubCategory subCategory) {
        // check if section is valid or not
        if (category != null) {
            // get current fragment
            CategoryBaseFragment oldFragment = getSectionFragment();

            // set old fragment invisible to not receive any more events
            if (oldFragment != null) {
                // The old fragment is marked invisible before the replacement so it stops
                // receiving events during the swap.
                oldFragment.setFragmentVisibility(BaseFragment.FragmentVisibility.INVISIBLE);
            }

            // instance of the new fragment
            CategoryBaseFragment newFragment = null;

            // instantiate the new fragment based on current category and subcategory
            switch (category.getScreenType()) {
                case SEPARATED_CARDS_LIST: {
                    // Only the separated list uses CardsListFragment and gets a footer view
                    // holder, which comes from the category itself.
                    newFragment = (CategoryBaseFragment) new CardsListFragment()
                            .addArgument("cards_category", category)
                            .addArgument("cards_subcategory", subCategory)
                            .addArgument("cards_view_type", CardView.CardViewType.FullCard)
                            .addArgument("show_refresh_footer", false)
                            .addArgument("footer_view_holder", category.getFooterViewInterface(this));
                }
                break;
                case PINNED_CARDS_LIST: {
                    newFragment = (CategoryBaseFragment) new BucketsPinnedPageFragment()
                            .addArgument("cards_category", category)
                            .addArgument("cards_subcategory", subCategory)
                            .addArgument("cards_view_type", CardView.CardViewType.FullCard)
                            .addArgument("show_refresh_footer", false);
                }
                break;
                case CARDS_LIST: {
                    newFragment = (CategoryBaseFragment) new BucketsPageFragment()
                            .addArgument("cards_category", category)
                            .addArgument("cards_subcategory", subCategory)
                            .addArgument("cards_view_type", CardView.CardViewType.FullCard)
                            .addArgument("show_refresh_footer", false);
                }
                break;
                case CARDS_SWIPE: {
                    newFragment = (CategoryBaseFragment) new MakeConnectionsFragment()
                            .addArgument("cards_category", category)
                            .addArgument("cards_subcategory", subCategory);
                }
                break;
                // Calendar events reuse the bucket page but show mini cards. The other list types
                // show full cards.
                case CALENDAR_EVENTS: {
                    newFragment = (CategoryBaseFragment) new BucketsPageFragment()
                            .addArgument("cards_category", category)
                            .addArgument("cards_subcategory", subCategory)
                            .addArgument("cards_view_type", CardView.CardViewType.MiniCard)
                            .addArgument("show_refresh_footer", false);
                }
                break;
            }

            // setup current fragment
            setupCurrentFragment(newFragment);

            // setup toolbar spinner based on the current category
            setupToolbarSpinner(category);
        }
    }

    /**
     * Open the category link in the url viewer.
     */
    private void openLink(Category category) {
        // Only link-type URL categories open. Anything else is ignored.
        if (category != null && category.getScreenType() == Category.ScreenType.URL_WEBVIEW && category.getHrefType() == Category.HrefType.LINK) {
            Intent intent = new Intent(this, UrlViewerActivity.class);
            intent.putExtra("category", category);
            // This passes this class name under the support library's parent-activity key.
            intent.putExtra("android.support.PARENT_ACTIVITY", getClass().getName());
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

            // expand tool bar
            expandToolbar(true);
        }
    }

    /**
     * Runs the click action of a dialog category (only logout is handled).
     */
    private void openDialog(Category category) {
        // Only the logout category has a dialog action. Other dialog categories do nothing.
        if (category != null && category == Category.APP_LOGOUT) {
            AppHelper.runOnMainThread(category.getClickAction(this, null));
        }
    }

    private void setupCurrentFragment(BaseFragment newFragment) {
        // get fragment manager
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // set custom animations
        fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, R.anim.fade_in, R.anim.fade_out);

        // replace current fragment
        fragmentTransaction.replace(R.id.fragment_cards_container, newFragment, getClass().getSimpleName());
        // commit only schedules the transaction. Until it runs, getCurrentFragment can still
        // return the old fragment, so the visibility call below reaches a fragment that is not
        // attached yet.
        fragmentTransaction.commit();

        // notify visibility change to let fragment self configure listeners
        if (newFragment != null) {
            newFragment.setFragmentVisibility(BaseFragment.FragmentVisibility.VISIBLE);
        }

        // set toolbar expanded
        expandToolbar(true);
    }

    /**
     * category must not be null, since its subcategories are read without a check.
     */
    private void setupToolbarSpinner(Category category) {
        ToolbarView toolbarView = getToolbarView();

        final List<Category.SubCategory> subCategories = category.getSubCategories();
        // A null or empty subcategory list removes the spinner, with position -1 and no listener.
        if (subCategories != null && !subCategories.isEmpty()) {
            // restore spinner position
            int spinnerPosition = getSpinnerPosition(category);

            // add spinner items
            toolbarView.configSpinner(new BaseAdapter() {
                @Override
                public int getCount() {
                    return subCategories.size();
                }

                @Override
                public Object getItem(int position) {
                    return subCategories.get(position);
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        // view_spinner_item must have a TextView root, because the view is cast to
                        // TextView below.
                        convertView = LayoutInflater.from(CardsListActivity.this).inflate(R.layout.view_spinner_item, parent, false);
                    }

                    // sets the text and return view
                    ((TextView) convertView).setText(((Category.SubCategory) getItem(position)).getResourceTitle());
                    return convertView;
                }
            }, spinnerPosition, new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    Log.i(CardsListActivity.class.getSimpleName(), "onItemSelected: " + position);
                    // A selection updates the existing fragment's category and subcategory and
                    // refreshes it in place. With no fragment the selection is only logged.
                    Category.SubCategory subCategory = subCategories.get(position);
                    CategoryBaseFragment currentFragment = getSectionFragment();
                    if (currentFragment != null) {
                        currentFragment.setCategoryAndSubcategory(category, subCategory);
                        currentFragment.refreshFragment(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {
                    Log.i(CardsListActivity.class.getSimpleName(), "onNothingSelected");
                }
            });
        } else {
            toolbarView.configSpinner(null, -1, null);
        }

        // This invalidates the options menu so onPrepareOptionsMenu reapplies item visibility for
        // the new category.
        supportInvalidateOptionsMenu();
    }

    /**
     * Open the notification activity using the current activity as parent for transitions.
     */
    private void openNotificationsActivity() {
        // closes the drawer menu
        mDrawerMenuLayout.closeDrawers();

        // opens notifications view
        Intent intent = new Intent(this, NotificationsActivity.class);
        intent.putExtra("android.support.PARENT_ACTIVITY", getClass().getName());
        startActivity(intent);
        overridePendingTransition(R.anim.overlay_in, R.anim.fade_out);
    }

    /**
     * Open the cards search activity using the current activity as parent for transitions.
     */
    private void openSearchActivity() {
        // closes the drawer menu
        mDrawerMenuLayout.closeDrawers();

        // opens search view
        Intent intent = new Intent(this, CardsSearchActivity.class);
        intent.putExtra("android.support.PARENT_ACTIVITY", getClass().getName());
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Open the matches activity using the current activity as parent for transitions.
     */
    private void openMatchesActivity() {
        // closes the drawer menu
        mDrawerMenuLayout.closeDrawers();

        // opens matches view
        Intent intent = new Intent(this, MatchesActivity.class);
        intent.putExtra("android.support.PARENT_ACTIVITY", getClass().getName());
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Open profile / auth activity.
     */
    private void openProfileActivity() {
        // closes the drawer menu
        mDrawerMenuLayout.closeDrawers();

        UserManager userManager = getUserManager();
        // An anonymous user starts login. Anyone else sees their own profile as a card details
        // screen.
        if (userManager.isUserAnonymous()) {
            // starts the login process
            userManager.doLogin();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        } else {
            try {
                // create a card from the user an open a card details view
                User user = userManager.getCurrentUser();
                // The user is wrapped as one card in a one-item collection. The extras carry the
                // shared memory entries created for those objects.
                Card userCard = new Card(user);
                Cards cards = new Cards(userCard);

                Intent intent = new Intent(this, CardsDetailsActivity.class);
                intent.putExtra("cards_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(cards));
                intent.putExtra("card_cached_key", SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(userCard));
                intent.putExtra("android.support.PARENT_ACTIVITY", getClass().getName());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } catch (Exception e) {
                // Any failure is only printed, and no screen opens.
                e.printStackTrace();
            }
        }
    }

    /**
     * Open card create activity.
     */
    private void openCardCreateActivity(Category.PostCardConfiguration postCardConfiguration) {
        // requires configuration
        if (postCardConfiguration != null) {
            // open card creation screen
            Intent intent = new Intent(this, CardCreateActivity.class);
            // A null configuration opens nothing.
            intent.putExtra("create_card_configuration", postCardConfiguration);
            intent.putExtra("android.support.PARENT_ACTIVITY", getClass().getName());
            // This request code is what makes onActivityResult contract the reveal animation on
            // return.
            startActivityForResult(intent, REQUEST_CODE_CREATE_CARD);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Update {@link #mFloatingActionButton} or {@link #mFloatingActionMenu} based on the post card configuration of the given category.
     */
    private void updateFAB(Category category) {
        // A null category or a null configuration hides both the FAB and the menu. A configuration
        // of any other type leaves the buttons as they were, though mFABType still changes.
        // Exceptions are only printed.
        try {
            // get the category post card configuration
            mFABType = ((category != null) ? category.getPostCardConfiguration(this, getCurrentUser()) : null);

            // show or hide buttons
            // toggle visibility
            if (mFABType != null) {
                if (mFABType instanceof Category.SingleFABConfiguration) {
                    Category.SingleFABConfiguration singleFABConfiguration = (Category.SingleFABConfiguration) mFABType;
                    configSingleFAB(singleFABConfiguration);
                } else if (mFABType instanceof Category.MultipleFABConfiguration) {
                    Category.MultipleFABConfiguration multipleFABConfiguration = (Category.MultipleFABConfiguration) mFABType;
                    configMultipleFAB(multipleFABConfiguration);
                }
            } else {
                hideFABOrFAM();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hide Floating Action Button, Floating Action Menu and respective mini fabs.
     */
    private void hideFABOrFAM() {
        // hide main fab or fam
        mFloatingActionButton.setTag(null);
        // Tags are cleared and both controls are disabled and hidden. The menu is closed without
        // animation so it doesn't reappear open.
        mFloatingActionButton.setEnabled(false);
        mFloatingActionButton.setVisibility(View.GONE);
        mFloatingActionMenu.close(false);
        mFloatingActionMenu.setTag(null);
        mFloatingActionMenu.setEnabled(false);
        mFloatingActionMenu.setVisibility(View.GONE);
    }

    /**
     * Configure Floating Action Button; the Floating Action Menu is hidden.
     */
    private void configSingleFAB(Category.SingleFABConfiguration fabConfiguration) {
        // configure FAB
        mFabOrFamHack.setFabOrFam(mFloatingActionButton);
        // The tag keeps the configuration that produced the current button state.
        mFloatingActionButton.setTag(fabConfiguration);
        mFloatingActionButton.setButtonSize(FloatingActionButton.SIZE_NORMAL);
        // The icon is tinted with the light contrast colour for the primary view type. A disabled
        // configuration gets no icon, no label and a hidden button.
        mFloatingActionButton.setImageDrawable(fabConfiguration.isEnabled() ? DrawableUtils.applyColorFilter(getResources().getDrawable(fabConfiguration.getFabIcon()), CustomColor.Contrast.LIGHT.getContrastColor(Theme.ViewType.PRIMARY)) : null);
        mFloatingActionButton.setLabelText(fabConfiguration.isEnabled() ? fabConfiguration.getFabLabel() : null);
        mFloatingActionButton.setEnabled(fabConfiguration.isEnabled());
        mFloatingActionButton.setVisibility(fabConfiguration.isEnabled() ? View.VISIBLE : View.GONE);

        // configure fab
        configFAB(mFloatingActionButton, mFloatingActionButton, fabConfiguration.getPostCardConfiguration());

        // close and hide FAM
        mFloatingActionMenu.close(false);
        // The menu is closed without animation, made insensitive to outside touches, disabled and
        // hidden while the single FAB is in use.
        mFloatingActionMenu.setClosedOnTouchOutside(false);
        mFloatingActionMenu.setAnimated(true);
        mFloatingActionMenu.setIconAnimated(true);
        mFloatingActionMenu.setEnabled(false);
        mFloatingActionMenu.setVisibility(View.GONE);
    }

    /**
     * Configure Floating Action Menu; the main fab is hidden.
     */
    private void configMultipleFAB(Category.MultipleFABConfiguration fabConfigurations) {
        // disable FAB and set up FAM
        mFabOrFamHack.setFabOrFam(mFloatingActionMenu);
        mFloatingActionButton.setEnabled(false);
        mFloatingActionButton.setVisibility(View.GONE);
        mFloatingActionMenu.setTag(fabConfigurations);
        // Old mini fabs are removed first, so repeated updates don't pile up buttons in the menu.
        mFloatingActionMenu.removeAllMenuButtons();

        // add itens and config them
        for (final Category.SingleFABConfiguration fabConfiguration : fabConfigurations.getPostCardConfigurations()) {
            // mini fabs
            com.github.clans.fab.FloatingActionButton miniFabView = (com.github.clans.fab.FloatingActionButton) getLayoutInflater().inflate(R.layout.view_fab_mini, mFloatingActionMenu, false);
            miniFabView.setTag(fabConfiguration);
            miniFabView.setButtonSize(com.github.clans.fab.FloatingActionButton.SIZE_MINI);
            miniFabView.setLabelText(fabConfiguration.isEnabled() ? fabConfiguration.getFabLabel() : null);
            // A disabled mini fab gets no icon and no label and is hidden, but it is still added
            // to the menu.
            miniFabView.setImageDrawable(fabConfiguration.isEnabled() ? DrawableUtils.applyColorFilter(getResources().getDrawable(fabConfiguration.getFabIcon()), CustomColor.Contrast.LIGHT.getContrastColor(Theme.ViewType.PRIMARY)) : null);
            miniFabView.setEnabled(fabConfiguration.isEnabled());
            miniFabView.setVisibility(fabConfiguration.isEnabled() ? View.VISIBLE : View.GONE);
            // Each mini fab is added to the menu before its click is configured. configFAB gets
            // the menu as the button to re-anchor to after the animation.
            mFloatingActionMenu.addMenuButton(miniFabView);

            // configure fab
            configFAB(miniFabView, mFloatingActionMenu, fabConfiguration.getPostCardConfiguration());
        }

        // set listener on main button
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFloatingActionMenu.open(true);
            }
        });

        // close FAM and apply its state
        mFloatingActionMenu.close(false);
        // Unlike the single FAB setup, a touch outside closes the menu here.
        mFloatingActionMenu.setClosedOnTouchOutside(true);
        mFloatingActionMenu.setAnimated(true);
        mFloatingActionMenu.setIconAnimated(true);
        // When the whole configuration is disabled, the menu is disabled and hidden, whatever the
        // mini fabs say.
        mFloatingActionMenu.setEnabled(fabConfigurations.isEnabled());
        mFloatingActionMenu.setVisibility(!fabConfigurations.isEnabled() ? View.GONE : View.VISIBLE);
    }

    /**
     * Configure FAB click to play the reveal animation and then open the card creation screen.
     */
    private void configFAB(final com.github.clans.fab.FloatingActionButton fab, final View button, final Category.PostCardConfiguration postCardConfiguration) {
        // opens the card creation screen once the reveal animation ends
        final FABRevealLayout.OnFabAnimationEndListener onSingleFabAnimationEndListener = new FABRevealLayout.OnFabAnimationEndListener() {
            // Order matters here. The creation screen is started first, then the reveal is
            // re-anchored and the menu is closed. For mini fabs button is the menu, so the anchor
            // moves back from the mini fab to the menu.
            @Override
            public void onFabAnimationEnd() {
                openCardCreateActivity(postCardConfiguration);
                mFABCircularRevealAnimation.setButton(button);
                mFloatingActionMenu.close(false);
            }
        };

        // add click listener to play the animation
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clicked) {
                Log.d(CardsListActivity.class.getSimpleName(), "onClick: " + fab.getLabelText());

                // play fab final animations before opening the post card activity
                mFloatingActionMenu.close(true);
                // The reveal grows from the exact button that was tapped.
                mFABCircularRevealAnimation.setButton(clicked);
                // The end listener must be set before expandFab, since the card creation screen
                // only opens when the expand animation ends.
                mFABCircularRevealAnimation.setFabAnimationEndListener(onSingleFabAnimationEndListener);
                mFABCircularRevealAnimation.expandFab(false);
            }
        });
    }

    /**
     * Gets blank state view to be shown when data is empty.
     */
    @Override
    public BlankStateView getEmptyState(ViewGroup container) {
        // A container that already is a BlankStateView is reused. Otherwise the layout is inflated
        // without attaching it, so the caller must add it.
        BlankStateView emptyStateView = (container instanceof BlankStateView) ? (BlankStateView) container : (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false);

        CategoryBaseFragment currentFragment = getSectionFragment();

        // updates blank state message and drawable according to the current screen type
        if (currentFragment instanceof MakeConnectionsFragment) {
            emptyStateView.setBlankState(R.drawable.ic_blank_empty_cards, R.string.make_connections_empty);
        }
        // The checks are independent and run in this order, so if a fragment matched more than one
        // type, the last matching call would set the state. Other fragments keep the layout's
        // default state.
        if (currentFragment instanceof BucketsPageFragment) {
            emptyStateView.setBlankState(R.drawable.ic_blank_empty_cards, R.string.cards_list_empty);
        }
        if (currentFragment instanceof BucketsPinnedPageFragment) {
            emptyStateView.setBlankState(R.drawable.ic_blank_empty_cards, R.string.pinned_cards_list_empty);
        }

        return emptyStateView;
    }

    /**
     * Gets blank state view to be shown when loading data fails.
     */
    @Override
    public BlankStateView getErrorState(ViewGroup container) {
        // Same reuse rule as getEmptyState. The error variants also pass a retry label.
        BlankStateView errorStateView = (container instanceof BlankStateView) ? (BlankStateView) container : (BlankStateView) LayoutInflater.from(this).inflate(R.layout.view_blank_state, container, false);

        CategoryBaseFragment currentFragment = getSectionFragment();

        // updates blank state message and drawable according to the current screen type
        if (currentFragment instanceof MakeConnectionsFragment) {
            errorStateView.setBlankState(R.drawable.ic_blank_error, R.string.make_connections_unavailable, R.string.general_retry);
        }
        if (currentFragment instanceof BucketsPageFragment) {
            errorStateView.setBlankState(R.drawable.ic_blank_error, R.string.cards_list_unavailable, R.string.general_retry);
        }
        if (currentFragment instanceof BucketsPinnedPageFragment) {
            errorStateView.setBlankState(R.drawable.ic_blank_error, R.string.pinned_cards_list_unavailable, R.string.general_retry);
        }

        return errorStateView;
    }
}
