/*
 * Defines the app's navigation menu categories and the per-category settings the screens use. Each
 * constant is bound to a menu item id. Switch-based lookups on the constant give its screen type,
 * its href (either a search query or an external link), its sub-categories, its footer view, its
 * local content, its click action and its floating action button configuration. A static Menu
 * reference set through setMenu is shared by all constants to resolve titles and icons. The nested
 * types carry the href target keys, the schedule sub-categories and serializable FAB and post-card
 * settings.
 */
package br.com.lanlelio.smartcanvas.models.menus;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.base.BaseActivity;
import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter.GenericViewHolderInterface;
import br.com.lanlelio.smartcanvas.adapters.lists.base.BaseRecyclerViewAdapter.GenericViewHolderInterfaceUpdater;
import br.com.lanlelio.smartcanvas.helpers.ConstantsHelper;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.Person;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentCompany;
import br.com.lanlelio.smartcanvas.models.cards.collections.Buckets;
import br.com.lanlelio.smartcanvas.models.user.AuthUser;
import br.com.lanlelio.smartcanvas.models.user.User;
import br.com.lanlelio.smartcanvas.utils.DialogUtils;
import br.com.lanlelio.smartcanvas.utils.FileUtils;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public enum Category implements Serializable {
    /**
     * Every constant uses the single-argument constructor, so each one gets search and
     * notification menus and no matches menu. Declaration order matters because getPosition
     * returns the ordinal.
     */
    BOOKMARKS(R.id.menu_pinned_cards),
    SCHEDULE(R.id.menu_schedule),
    SPEAKERS(R.id.menu_speakers),
    DISCUSSION(R.id.menu_discussion),
    PHOTOS(R.id.menu_photos),
    ATTENDEES(R.id.menu_attendees),
    INFORMATION(R.id.menu_information),
    MAPS(R.id.menu_maps),
    FEEDBACK(R.id.menu_feedback),

    // Debug Categories
    DEBUG_ALL_CARDS(R.id.menu_debug_all_cards),
    DEBUG_IMAGES(R.id.menu_debug_images),
    DEBUG_ATTACHMENTS(R.id.menu_debug_attachments),
    DEBUG_TEXTS(R.id.menu_debug_texts),
    DEBUG_PERSONS(R.id.menu_debug_persons),
    DEBUG_FAIL(R.id.menu_debug_fail),

    APP_ABOUT(R.id.menu_about),
    APP_LOGOUT(R.id.menu_logout),
    ;

    /*.****************************************************************************************.*
     *.* STATIC FIELDS                                                                         *.*
     *.****************************************************************************************.*/

    private static Menu sMenu;

    /**
     * One Menu is shared by every constant. Until it is set, getMenuItem, getMenuTitle and
     * getMenuIcon all return null, so this must be called (typically when the options or
     * navigation menu is created) before those lookups.
     */
    public static void setMenu(final Menu menu){
        sMenu = menu;
    }

    /*.****************************************************************************************.*
     *.* STATIC METHODS                                                                        *.*
     *.****************************************************************************************.*/

    public static Category findCategoryByMenuItem(final MenuItem menuItem){
        // The MenuItem must be non-null; the lookup then runs on its item id, so it returns null
        // for items that no constant declares.
        return findCategoryById(menuItem.getItemId());
    }

    /**
     * Does a linear scan over values() in declaration order and returns the first constant whose
     * menu id matches, or null when none does. Callers must handle the null case for unknown ids.
     */
    public static Category findCategoryById(final int id){
        Category selectedCategory = null;
        for(final Category category : Category.values()){
            if(category.getId() == id){
                selectedCategory = category;
                break;
            }
        }
        return selectedCategory;
    }

    /*.****************************************************************************************.*
     *.* LOCAL FIELDS                                                                         *.*
     *.****************************************************************************************.*/

    private boolean mHasSearchMenu;
    /**
     * These flags are fixed at construction and never change afterwards, so every constant shares
     * the same values of them for the app's lifetime.
     */
    private boolean mHasMatchesMenu;
    private boolean mHasNotificationMenu;
    private int mId;

    /*.****************************************************************************************.*
     *.* CONSTRUCTORS                                                                         *.*
     *.****************************************************************************************.*/

    Category(final int resolutionId){
        // Delegates with search and notification enabled and matches disabled.
        this(resolutionId, true, true, false);
    }

    Category(final int resolutionId, final boolean hasSearchMenu, final boolean hasNotificationMenu, final boolean hasMatchesMenu){
        mId = resolutionId;
        mHasSearchMenu = hasSearchMenu;
        mHasNotificationMenu = hasNotificationMenu;
        mHasMatchesMenu = hasMatchesMenu;
    }

    /*.****************************************************************************************.*
     *.* PUBLIC METHODS                                                                        *.*
     *.****************************************************************************************.*/

    public int getId(){ return mId; }

    public boolean hasSearchMenu(){ return mHasSearchMenu; }

    public boolean hasNotificationMenu(){ return mHasNotificationMenu; }

    public boolean hasMatchesMenu(){ return mHasMatchesMenu; }

    /**
     * The result depends only on the constant: the six debug categories are hidden and everything
     * else is visible. The context and user arguments do not affect it.
     */
    public boolean isVisible(final Context context, final User user){
        boolean visible = true;

        switch(this){
            // Debug categories
            case DEBUG_ALL_CARDS:
            case DEBUG_IMAGES:
            case DEBUG_ATTACHMENTS:
            case DEBUG_TEXTS:
            case DEBUG_PERSONS:
            case DEBUG_FAIL:
                visible = false;
                break;
        }
        return visible;
    }

    /**
     * Returns null for BOOKMARKS, APP_ABOUT and APP_LOGOUT. Because of that, getQuery, getUrl,
     * isQuery and isLink treat those three as neither query nor link, and getPostCardConfiguration
     * returns null for them.
     */
    public HrefType getHrefType(){
        HrefType hrefType = null;

        switch(this){
            // Debug categories
            case DEBUG_ALL_CARDS:
            case DEBUG_IMAGES:
            case DEBUG_ATTACHMENTS:
            case DEBUG_TEXTS:
            case DEBUG_PERSONS:
            case DEBUG_FAIL:
                hrefType = HrefType.QUERY;
                break;
            // Flavor Categories
            case SCHEDULE:
            case SPEAKERS:
            case DISCUSSION:
            case PHOTOS:
            case ATTENDEES:
            case INFORMATION:
            case MAPS:
                hrefType = HrefType.QUERY;
                break;
            case FEEDBACK:
                hrefType = HrefType.LINK;
                break;
        }

        return hrefType;
    }

    /**
     * Every constant has a case here, so the result is non-null for the current set of constants.
     * A newly added constant would return null until it gets a case.
     */
    @Nullable
    public ScreenType getScreenType() {
        ScreenType screenType = null;

        switch(this){
            // Debug categories
            case DEBUG_ALL_CARDS:
            case DEBUG_IMAGES:
            case DEBUG_ATTACHMENTS:
            case DEBUG_TEXTS:
            case DEBUG_PERSONS:
            case DEBUG_FAIL:
                screenType = ScreenType.CARDS_LIST;
                break;
            // Bookmarks
            case BOOKMARKS:
                screenType = ScreenType.PINNED_CARDS_LIST;
                break;
            // Flavor Categories
            case SCHEDULE:
                screenType = ScreenType.CALENDAR_EVENTS;
                break;
            case SPEAKERS:
            case DISCUSSION:
            case PHOTOS:
            case ATTENDEES:
            case INFORMATION:
            case MAPS:
                screenType = ScreenType.CARDS_LIST;
                break;
            case FEEDBACK:
                screenType = ScreenType.URL_WEBVIEW;
                break;
            case APP_ABOUT:
                screenType = ScreenType.SEPARATED_CARDS_LIST;
                break;
            case APP_LOGOUT:
                screenType = ScreenType.DIALOG;
                break;
        }

        return screenType;
    }

    /**
     * The returned string is read as a search term when getHrefType is QUERY and as an address
     * when it is LINK. BOOKMARKS, APP_ABOUT and APP_LOGOUT fall through to null.
     */
    @Nullable
    public String getHref(){
        String result = null;

        switch(this){
            // Debug categories
            case DEBUG_ALL_CARDS:
                result = "";
                break;
            case DEBUG_IMAGES:
                result = "###images###";
                break;
            case DEBUG_ATTACHMENTS:
                result = "###attachments###";
                break;
            case DEBUG_TEXTS:
                result = "###texts###";
                break;
            case DEBUG_PERSONS:
                result = "###persons###";
                break;
            case DEBUG_FAIL:
                result = "#qwertyuiopasdfghjklzxcvbnm#";
                break;
            // Flavor Categories
            case SCHEDULE:
                result = "schedule";
                break;
            case SPEAKERS:
                result = "speakers";
                break;
            case DISCUSSION:
                result = "discussion";
                break;
            case PHOTOS:
                result = "photos";
                break;
            case ATTENDEES:
                result = "attendees";
                break;
            case INFORMATION:
                result = "information";
                break;
            case MAPS:
                result = "venuemaps";
                break;
            case FEEDBACK:
                result = "https://docs.google.com/a/company.example/forms/d/YOUR_FORM_ID/viewform";
                break;
        }

        return result;
    }

    /**
     * Gives the href only for query categories. For example, SPEAKERS yields "speakers", while
     * FEEDBACK (a link) and BOOKMARKS (no type) yield null.
     */
    @Nullable
    public String getQuery(){
        return (getHrefType() == HrefType.QUERY) ? getHref() : null;
    }

    /**
     * Retorna uma query pronta de acordo com a categoria / subcategoria recebida.
     * Por padrão é sempre retornada a query da primeira subcategoria (caso exista uma).
     * @param context Contexto para carregar os textos de acordo com a linguagem
     * @param authUser Usuário para especificar um filtro se necessário
     * @return Query que será utilizada no momento da consulta
     */
    public String getParametrizedQuery(final Context context, final AuthUser authUser){
        // For SCHEDULE the default sub-category is the first declared one, GOOGLER, so this
        // overload always takes the sub-category path and never applies the user's track. For
        // every other category the default is null, so the user-tag path runs, and that path only
        // changes a "schedule" query.
        return getParametrizedQuery(context, authUser, getDefaultSubCategory());
    }


    /**
     * Chooses between two query builders. A non-null sub-category replaces the query with that
     * sub-category's term. Otherwise the user's track may be appended.
     */
    public String getParametrizedQuery(final Context context, final AuthUser authUser, final SubCategory subCategory){

        // Se existir uma subcategoria ativa para a flavor recupera o texto associado
        if(subCategory != null){
            return getQueryWithAdditionalParameter(context, subCategory);
        }
        // Caso contrário, se o usuário tem um Track definido, a busca considera o Track dele
        else{
            return getQueryWithUserTags(context, authUser);
        }
    }

    /**
     * Replaces the category query with the sub-category's localized term rather than appending to
     * it. For example, SCHEDULE with APPS returns the search_term_schedule_apps string. If that
     * term is blank, or if loading it throws, the method falls back to the plain query
     * ("schedule"). It returns null when the category has no query.
     */
    @Nullable
    public String getQueryWithAdditionalParameter(final Context context, final SubCategory subCategory){
        final String originalQuery = getQuery();
        String query = originalQuery;

        if(subCategory != null && originalQuery != null){
            try{
                final String queryTerm = subCategory.getQueryTerm(context);
                if(!StringUtils.isBlank(queryTerm)){
                    query = queryTerm;
                }
            }
            catch(final Exception exception){}
        }
        return query;
    }

    /**
     * Narrows only the schedule query. With a searchable default track it produces "schedule and "
     * followed by the track name, for example "schedule and Cloud" if the name resolves to Cloud.
     * Any other query, a null user, a missing or non-searchable track, or an exception leaves the
     * original query unchanged.
     */
    @Nullable
    public String getQueryWithUserTags(final Context context, final AuthUser authUser){
        final String originalQuery = getQuery();
        String query = originalQuery;

        // Se for Agenda e o usuário tem um Track associado
        // Adiciona "and" a query da busca para filtrar apenas o Track selecionado
        if(authUser != null && originalQuery != null && originalQuery.equals("schedule")){
            try{
                final Person.PersonTrack userTrack = authUser.getDefaultTrack();
                if(userTrack != null && userTrack.isSearchable()){
                    query = String.format("%s and %s", originalQuery, userTrack.getName(context));
                }
            }
            catch(final Exception exception){}
        }
        return query;
    }

    /**
     * Mirrors getQuery for link categories. Of the current constants, only FEEDBACK returns a
     * value.
     */
    @Nullable
    public String getUrl(){
        return (getHrefType() == HrefType.LINK) ? getHref() : null;
    }

    /**
     * Collects the sub-categories that point to this category, in declaration order; the
     * LinkedHashSet keeps that order. SCHEDULE gets all 13 entries and the other categories get an
     * empty list. The returned list comes from Arrays.asList, so it has a fixed size and add or
     * remove throw UnsupportedOperationException.
     */
    public List<SubCategory> getSubCategories(){
        final Set<SubCategory> subCategories = new LinkedHashSet<>(Category.values().length);
        for(final SubCategory subCategory : SubCategory.values()){
            final Category category = subCategory.getCategory();
            if(category == this){
                subCategories.add(subCategory);
            }
        }
        return Arrays.asList(subCategories.toArray(new SubCategory[subCategories.size()]));
    }

    /**
     * Returns the first matching sub-category in declaration order, which is the same element as
     * getSubCategories().get(0). It returns null when the category has no sub-categories.
     */
    public SubCategory getDefaultSubCategory(){
        SubCategory defaultSubCategory = null;

        for(final SubCategory subCategory : SubCategory.values()){
            final Category category = subCategory.getCategory();
            if(category == this){
                defaultSubCategory = subCategory;
                break;
            }
        }
        return defaultSubCategory;
    }

    /**
     * Resolves the menu item by this constant's id in the shared static menu. It returns null
     * until setMenu has been called, or when the menu lacks the id.
     */
    @Nullable
    public MenuItem getMenuItem(){
        return (sMenu != null) ? sMenu.findItem(mId) : null;
    }

    @Nullable
    public CharSequence getMenuTitle(){
        final MenuItem menuItem = getMenuItem();
        return (menuItem != null) ? menuItem.getTitle() : null;
    }

    @Nullable
    public Drawable getMenuIcon(){
        final MenuItem menuItem = getMenuItem();
        return (menuItem != null) ? menuItem.getIcon() : null;
    }

    /**
     * Based on the ordinal, so reordering or inserting constants shifts the positions that callers
     * depend on.
     */
    public int getPosition(){
        return ordinal();
    }

    public boolean isQuery(){
        return (getHrefType() == HrefType.QUERY);
    }

    public boolean isLink(){
        return (getHrefType() == HrefType.LINK);
    }

    /**
     * All categories are selectable except FEEDBACK and APP_LOGOUT. Those two trigger an action
     * (opening a link or logging out) instead of becoming the selected screen.
     */
    public boolean isSelectable(){
        boolean result = true;

        switch(this){
            case APP_ABOUT:
                result = true;
                break;
            case FEEDBACK:
            case APP_LOGOUT:
                result = false;
                break;
        }

        return result;
    }

    public boolean isDebugCategory(){
        boolean result = false;

        switch(this){
            case DEBUG_ALL_CARDS:
            case DEBUG_IMAGES:
            case DEBUG_ATTACHMENTS:
            case DEBUG_TEXTS:
            case DEBUG_PERSONS:
            case DEBUG_FAIL:
                result = true;
                break;
        }

        return result;
    }

    /**
     * The switch has no cases, so every category currently returns null here.
     */
    public GenericViewHolderInterface getHeaderViewInterface(final Context context) {
        GenericViewHolderInterface headerViewHolder = null;

        switch(this){
        }

        return headerViewHolder;
    }

    /**
     * Only APP_ABOUT gets a footer; every other category returns null.
     */
    public GenericViewHolderInterface getFooterViewInterface(final Context context) {
        GenericViewHolderInterface footerViewHolder = null;

        switch(this){
            case APP_ABOUT:
                footerViewHolder = getAboutAppFooterViewHolder();
                break;
        }

        return footerViewHolder;
    }

    /**
     * Builds a full-width clickable footer: its separator title is hidden and a tap opens the URL
     * from the recommended_for_apps_footer_url string resource in an ACTION_VIEW intent. Layout
     * and visibility are delegated to configFooterViewHolder.
     */
    @NonNull
    private GenericViewHolderInterface getRecommendedAppsFooterViewHolder() {
        return new GenericViewHolderInterface(){
            private static final long serialVersionUID = 1888765839569175352L;
            @Override
            public void setupViewHolder(final BaseActivity activity, final View view) {
                view.findViewById(R.id.separator_title).setVisibility(View.GONE);

                final TextView textView = (TextView) view.findViewById(R.id.footer_card_text);
                textView.setText(R.string.recommended_for_apps_footer_text);

                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(activity.getString(R.string.recommended_for_apps_footer_url)));
                        activity.startActivity(intent);
                    }
                };
                view.setOnClickListener(onClickListener);
            }

            @Override
            public void configViewHolder(final BaseActivity activity, final GenericViewHolderInterfaceUpdater updaterInterface, final View view) {
                Category.this.configFooterViewHolder(updaterInterface, view);
            }

            @Override
            public View getMainView(final BaseActivity activity) {
                // Inflating with a null parent leaves the view without layout params, which is why
                // configFooterViewHolder creates them when they are absent.
                return activity.getLayoutInflater().inflate(R.layout.view_card_horizontal_clickable_footer_card, null);
            }
        };
    }

    /**
     * Builds the About footer: it shows a "terms of use" separator title and call-to-action text,
     * and a tap opens a message dialog containing the terms text. It shares its layout and span
     * handling with the other footer.
     */
    @NonNull
    private GenericViewHolderInterface getAboutAppFooterViewHolder() {
        return new GenericViewHolderInterface(){
            private static final long serialVersionUID = 1888765839569175352L;
            @Override
            public void setupViewHolder(final BaseActivity activity, final View view) {
                final TextView separatorTitle = (TextView) view.findViewById(R.id.separator_title);
                separatorTitle.setVisibility(View.VISIBLE);
                separatorTitle.setText(R.string.terms_of_use);

                final TextView textView = (TextView) view.findViewById(R.id.footer_card_text);
                textView.setText(R.string.terms_of_use_call_to_action);

                final View.OnClickListener onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        DialogUtils.with(activity).
                                getMessageDialog(R.string.terms_of_use, activity.getString(R.string.terms_of_use_text), null, null).
                                show();
                    }
                };
                view.setOnClickListener(onClickListener);
            }

            @Override
            public void configViewHolder(final BaseActivity activity, final GenericViewHolderInterfaceUpdater updaterInterface, final View view) {
                Category.this.configFooterViewHolder(updaterInterface, view);
            }

            @Override
            public View getMainView(final BaseActivity activity) {
                return activity.getLayoutInflater().inflate(R.layout.view_card_horizontal_clickable_footer_card, null);
            }
        };
    }

    /**
     * Makes the footer span every column of a staggered grid. It sets full span on existing
     * staggered params. If the view has no params yet (as after inflating with a null parent) and
     * the default layout manager is staggered, it creates MATCH_PARENT by WRAP_CONTENT params
     * first. Visibility then follows the updater's separator check.
     */
    private void configFooterViewHolder(final GenericViewHolderInterfaceUpdater updaterInterface, final View view){
        if(view.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams){
            ((StaggeredGridLayoutManager.LayoutParams) view.getLayoutParams()).setFullSpan(true);
        }
        else if(view.getLayoutParams() == null && ConstantsHelper.DEFAULT_LAYOUT_MANAGER_CLASS == StaggeredGridLayoutManager.class){
            final StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setFullSpan(true);
            view.setLayoutParams(layoutParams);
        }
        view.setVisibility(updaterInterface.viewSeparatorIsVisible(view) ? View.VISIBLE : View.GONE);
    }

    /**
     * Only APP_ABOUT and APP_LOGOUT are local: their content or action comes from the app itself
     * and not from a remote query. These are also two of the categories with no href type.
     */
    public boolean isLocal(){
        boolean result = false;

        switch(this){
            case APP_ABOUT:
            case APP_LOGOUT:
                result = true;
                break;
        }

        return result;
    }

    /**
     * Only APP_ABOUT loads anything: it reads a JSON asset, takes its "buckets" array and wraps it
     * in Buckets. Every other category returns null. Missing assets or malformed JSON propagate as
     * exceptions. The cast to T is unchecked, so asking for a type other than Buckets fails with
     * ClassCastException where the result is assigned.
     */
    @Nullable
    public <T> T getLocalObjects(final Class<T> clazz) throws Exception{
        Object object = null;

        switch(this){
            case APP_ABOUT:
                final FileUtils.FileName resourceName = new FileUtils.FileName("contents", "about", "json");
                final String resourceContent = ResourceUtils.getInstance().getStringFromAsset(resourceName.fullPath());
                object = new Buckets(new JSONObject(resourceContent).getJSONArray("buckets"));
                break;
        }

        return (T)object;
    }

    /**
     * Returns a deferred action for the local categories and null for all others. The card is only
     * read when the Runnable runs, and APP_ABOUT then expects its first Company block to hold a
     * parseable company URL.
     */
    public Runnable getClickAction(final BaseActivity activity, final Card card){
        Runnable clickAction = null;

        switch(this){
            case APP_ABOUT:
                clickAction = new Runnable() {
                    @Override
                    public void run() {
                        final BlockContentCompany blockContentCompany = (BlockContentCompany) card.getBlockContent(BlockContent.BlockContentCategory.Company, 0);
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(blockContentCompany.getCompanyUrl()));
                        activity.startActivity(intent);
                    }
                };
                break;
            case APP_LOGOUT:
                clickAction = new Runnable() {
                    @Override
                    public void run() {
                        activity.logout(true);
                    }
                };
                break;
        }

        return clickAction;
    }

    /**
     * Returns null for categories with no QUERY href (BOOKMARKS, FEEDBACK, APP_ABOUT, APP_LOGOUT)
     * without touching the user. For every query category the user must be non-null. SCHEDULE and
     * the debug categories reach the default branch and get a disabled single button.
     */
    public FABConfiguration getPostCardConfiguration(final Context context, final User user){
        FABConfiguration fabConfiguration = null;
        
        if(isQuery()){
            switch(this){
                case SPEAKERS:
                case INFORMATION:
                case MAPS:
                    // SPEAKERS, INFORMATION and MAPS share one moderator-only button. Its label is
                    // the capitalized href and its hashtag is the href itself. For example, MAPS
                    // gives the label "Venuemaps" and the hashtag "venuemaps".
                    final SingleFABConfiguration singleFabConfiguration = new SingleFABConfiguration();
                
                    singleFabConfiguration.setIsEnabled(user.isModerator());
                    singleFabConfiguration.setFabIcon(R.drawable.ic_fab_default);
                    singleFabConfiguration.setFabLabel(StringUtils.capitalize(getHref()));

                    final PostCardConfiguration postCardConfiguration = new PostCardConfiguration();

                    postCardConfiguration.setActivityTitle(context.getString(R.string.create_card_title_default));
                    postCardConfiguration.setHashtags(getHref());
                    postCardConfiguration.setIsPhotoRequired(false);
                
                    singleFabConfiguration.setPostCardConfiguration(postCardConfiguration);
                
                    fabConfiguration = singleFabConfiguration;
                    break;
                case PHOTOS:
                    // Photo posts are open to moderators and publishers, and the post-card
                    // settings require a photo.
                    final SingleFABConfiguration singleFABConfiguration = new SingleFABConfiguration();

                    singleFABConfiguration.setIsEnabled(user.isModerator() || user.isPublisher());
                    singleFABConfiguration.setFabIcon(R.drawable.ic_fab_create_photo_card);
                    singleFABConfiguration.setFabLabel(StringUtils.capitalize(getHref()));

                    final PostCardConfiguration postCardConfigurationPhoto = new PostCardConfiguration();

                    postCardConfigurationPhoto.setActivityTitle(context.getString(R.string.create_card_title_photo));
                    postCardConfigurationPhoto.setHashtags(getHref());
                    postCardConfigurationPhoto.setIsPhotoRequired(true);

                    singleFABConfiguration.setPostCardConfiguration(postCardConfigurationPhoto);

                    fabConfiguration = singleFABConfiguration;
                    break;
                case DISCUSSION:
                    // DISCUSSION uses a multi-action button with icon -1 and two sub-actions,
                    // feedback first and question second. The list keeps that insertion order.
                    // Both sub-actions tag posts with "discussion" plus their own tag.
                    final MultipleFABConfiguration multipleFABConfiguration = new MultipleFABConfiguration();

                    multipleFABConfiguration.setIsEnabled(user.isModerator() || user.isPublisher());
                    multipleFABConfiguration.setFabIcon(-1);
                    multipleFABConfiguration.setFabLabel(StringUtils.capitalize(getHref()));

                    // Feedback
                    final PostCardConfiguration postCardConfigurationFeedback = new PostCardConfiguration();
                    postCardConfigurationFeedback.setActivityTitle(context.getString(R.string.create_card_title_feedback));
                    postCardConfigurationFeedback.setHashtags("discussion", "feedback");
                    final SingleFABConfiguration singleFABConfigurationFeedback = new SingleFABConfiguration();
                    singleFABConfigurationFeedback.setIsEnabled(user.isModerator() || user.isPublisher());
                    singleFABConfigurationFeedback.setFabIcon(R.drawable.ic_fab_give_feedback);
                    singleFABConfigurationFeedback.setFabLabel(context.getString(R.string.fab_label_give_feedback));
                    singleFABConfigurationFeedback.setPostCardConfiguration(postCardConfigurationFeedback);
                    multipleFABConfiguration.addPostCardConfigurations(singleFABConfigurationFeedback);

                    // Pergunta
                    final PostCardConfiguration postCardConfigurationQuestion = new PostCardConfiguration();
                    postCardConfigurationQuestion.setActivityTitle(context.getString(R.string.create_card_title_ask_question));
                    postCardConfigurationQuestion.setHashtags("discussion", "question");
                    final SingleFABConfiguration singleFABConfigurationQuestion = new SingleFABConfiguration();
                    singleFABConfigurationQuestion.setIsEnabled(user.isModerator() || user.isPublisher());
                    singleFABConfigurationQuestion.setFabIcon(R.drawable.ic_fab_ask_question);
                    singleFABConfigurationQuestion.setFabLabel(context.getString(R.string.fab_label_ask_a_question));
                    singleFABConfigurationQuestion.setPostCardConfiguration(postCardConfigurationQuestion);
                    multipleFABConfiguration.addPostCardConfigurations(singleFABConfigurationQuestion);

                    fabConfiguration = multipleFABConfiguration;
                    break;
                default:
                    final SingleFABConfiguration singleFabConfigurationDisabled = new SingleFABConfiguration();
                    singleFabConfigurationDisabled.setIsEnabled(false);
                    fabConfiguration = singleFabConfigurationDisabled;
                    break;
            }
        }
        
        return fabConfiguration;
    }

    /*.****************************************************************************************.*
     *.* ENUMS                                                                                 *.*
     *.****************************************************************************************.*/

    public enum ScreenType {
        /**
         * Tells the caller which kind of screen to open for a category; getScreenType decides
         * which value each category gets.
         */
        SEPARATED_CARDS_LIST,
        PINNED_CARDS_LIST,
        CARDS_LIST,
        CALENDAR_EVENTS,
        CARDS_SWIPE,
        CARDS_SEARCH,
        CARDS_RELATED,
        CARD_OPENED,
        URL_WEBVIEW,
        DIALOG,
    }

    /**
     * Each value carries a link target key: QUERY pairs with "_self" and LINK with "_blank".
     */
    public enum HrefType{
        QUERY   ("_self"),
        LINK    ("_blank"),
        ;

        private final String mTargetKey;

        HrefType(final String targetKey){
            mTargetKey = targetKey;
        }

        /**
         * Matches the key case-insensitively, so "_BLANK" gives LINK. An unknown or null value
         * gives null, because equalsIgnoreCase(null) returns false.
         */
        public static HrefType getTarget(final String value){
            HrefType hrefTarget = null;
            for(final HrefType hrefType : HrefType.values()){
                if(hrefType.getTargetKey().equalsIgnoreCase(value)){
                    hrefTarget = hrefType;
                    break;
                }
            }
            return hrefTarget;
        }

        public String getTargetKey(){
            return mTargetKey;
        }
    }

    /**
     * Each sub-category belongs to SCHEDULE. Its name is also matched against the user's default
     * track name in getDefault, so renaming a constant changes that mapping.
     */
    public enum SubCategory implements Serializable{
        GOOGLER         (Category.SCHEDULE),
        APPS            (Category.SCHEDULE),
        CLOUD           (Category.SCHEDULE),
        DEVICES         (Category.SCHEDULE),
        MAPS            (Category.SCHEDULE),
        MARKETING       (Category.SCHEDULE),
        CUSTOMEREXPERIENCE  (Category.SCHEDULE),
        INCUBATION      (Category.SCHEDULE),
        OPERATIONS      (Category.SCHEDULE),
        PARTNER         (Category.SCHEDULE),
        POPS            (Category.SCHEDULE),
        FINANCE         (Category.SCHEDULE),
        SYSTEMS         (Category.SCHEDULE),
        ;

        private final Category mCategory;

        SubCategory(final Category category) {
            mCategory = category;
        }

        /**
         * Returns 0 for every category and user.
         */
        public static int getItemIndex(final Category category, final AuthUser authUser){
            return 0;
        }

        /**
         * Maps the user's default track to the sub-category with the same constant name. A null
         * user, a null track or a name with no match throws inside the try and yields null.
         */
        public static SubCategory getDefault(final AuthUser authUser){
            SubCategory defaultSubCategory = null;
            try{
                defaultSubCategory = SubCategory.valueOf(authUser.getDefaultTrack().name());
            }
            catch(final Exception exception){}

            return defaultSubCategory;
        }

        public Category getCategory(){
            return mCategory;
        }

        /**
         * Every constant has a case, so the term is always a localized string resource.
         * getQueryWithAdditionalParameter uses it to replace the schedule query.
         */
        @Nullable
        public String getQueryTerm(final Context context) throws Exception{
            String text = null;

            switch (this){
                case GOOGLER:
                    text = context.getString(R.string.search_term_schedule_all);
                    break;
                case APPS:
                    text = context.getString(R.string.search_term_schedule_apps);
                    break;
                case CLOUD:
                    text = context.getString(R.string.search_term_schedule_cloud);
                    break;
                case DEVICES:
                    text = context.getString(R.string.search_term_schedule_devices);
                    break;
                case MAPS:
                    text = context.getString(R.string.search_term_schedule_maps);
                    break;
                case MARKETING:
                    text = context.getString(R.string.search_term_schedule_marketing);
                    break;
                case CUSTOMEREXPERIENCE:
                    text = context.getString(R.string.search_term_schedule_customerexperience);
                    break;
                case INCUBATION:
                    text = context.getString(R.string.search_term_schedule_incubation);
                    break;
                case OPERATIONS:
                    text = context.getString(R.string.search_term_schedule_operations);
                    break;
                case PARTNER:
                    text = context.getString(R.string.search_term_schedule_partner);
                    break;
                case POPS:
                    text = context.getString(R.string.search_term_schedule_pops);
                    break;
                case FINANCE:
                    text = context.getString(R.string.search_term_schedule_finance);
                    break;
                case SYSTEMS:
                    text = context.getString(R.string.search_term_schedule_systems);
                    break;
            }

            return text;
        }

        /**
         * Every constant maps to its own title string resource. The initial 0 is returned only if
         * a constant has no case.
         */
        @StringRes
        public int getResourceTitle(){
            int resourceTitle = 0;

            switch (this){
                case GOOGLER:
                    resourceTitle = R.string.schedule_track_all;
                    break;
                case APPS:
                    resourceTitle = R.string.schedule_track_apps;
                    break;
                case CLOUD:
                    resourceTitle = R.string.schedule_track_cloud;
                    break;
                case DEVICES:
                    resourceTitle = R.string.schedule_track_devices;
                    break;
                case MAPS:
                    resourceTitle = R.string.schedule_track_maps;
                    break;
                case MARKETING:
                    resourceTitle = R.string.schedule_track_marketing;
                    break;
                case CUSTOMEREXPERIENCE:
                    resourceTitle = R.string.schedule_track_customerexperience;
                    break;
                case INCUBATION:
                    resourceTitle = R.string.schedule_track_incubation;
                    break;
                case OPERATIONS:
                    resourceTitle = R.string.schedule_track_operations;
                    break;
                case PARTNER:
                    resourceTitle = R.string.schedule_track_partner;
                    break;
                case POPS:
                    resourceTitle = R.string.schedule_track_pops;
                    break;
                case FINANCE:
                    resourceTitle = R.string.schedule_track_finance;
                    break;
                case SYSTEMS:
                    resourceTitle = R.string.schedule_track_systems;
                    break;
            }

            return resourceTitle;
        }
    }

    /**
     * Holds the state common to single and multiple floating action buttons: whether the button is
     * enabled, its icon resource and its label. It is serializable so it can travel inside intents
     * or saved state.
     */
    public static abstract class FABConfiguration implements Serializable{
        private static final long serialVersionUID = -1056644119330023121L;
        private boolean mIsEnabled;
        private int mFabIcon;
        private String mFabLabel;

        public boolean isEnabled(){
            return mIsEnabled;
        }

        public void setIsEnabled(final boolean isEnabled){
            mIsEnabled = isEnabled;
        }

        public int getFabIcon(){
            return mFabIcon;
        }

        public void setFabIcon(final int fabIcon){
            mFabIcon = fabIcon;
        }

        public String getFabLabel(){
            return mFabLabel;
        }

        public void setFabLabel(final String fabLabel){
            mFabLabel = fabLabel;
        }

    }

    /**
     * A button that opens exactly one post-card form, described by its PostCardConfiguration.
     */
    public static class SingleFABConfiguration extends FABConfiguration implements Serializable{
        private static final long serialVersionUID = 2890954149341508084L;
        private PostCardConfiguration mPostCardConfiguration;

        public PostCardConfiguration getPostCardConfiguration(){
            return mPostCardConfiguration;
        }

        public void setPostCardConfiguration(final PostCardConfiguration postCardConfiguration){
            mPostCardConfiguration = postCardConfiguration;
        }
    }

    /**
     * A button that expands into several single buttons. The getter returns the live internal
     * list, so changes made through it affect this configuration.
     */
    public static class MultipleFABConfiguration extends FABConfiguration implements Serializable{
        private static final long serialVersionUID = 6444681910713661908L;
        /**
         * Starts as an empty ArrayList so the add methods work immediately. If
         * setPostCardConfigurations passes a fixed-size or immutable list, later adds on it will
         * throw.
         */
        private List<SingleFABConfiguration> mPostCardConfigurations = new ArrayList<>();

        public List<SingleFABConfiguration> getPostCardConfigurations(){
            return mPostCardConfigurations;
        }

        public void setPostCardConfigurations(final List<SingleFABConfiguration> postCardConfigurations){
            mPostCardConfigurations = postCardConfigurations;
        }

        public void addPostCardConfigurations(final SingleFABConfiguration postCardConfiguration){
            mPostCardConfigurations.add(postCardConfiguration);
        }

        public void addPostCardConfigurations(final int location, final SingleFABConfiguration postCardConfiguration){
            mPostCardConfigurations.add(location, postCardConfiguration);
        }

        public void removePostCardConfigurations(final SingleFABConfiguration postCardConfiguration){
            mPostCardConfigurations.remove(postCardConfiguration);
        }
    }

    /**
     * Settings for the card-creation screen: the hashtags to attach, the screen title and whether
     * a photo must be supplied.
     */
    public static class PostCardConfiguration implements Serializable{
        private static final long serialVersionUID = -2435363356200619531L;
        private List<String> mHashtags;
        private String mActivityTitle;
        private boolean mIsPhotoRequired;

        /**
         * Checks only for null, so an empty list still counts as having hashtags.
         */
        public boolean hasHashtags(){
            return (mHashtags != null);
        }

        public List<String> getHashtags(){
            return mHashtags;
        }

        public void setHashtags(final List<String> hashTags){
            mHashtags = hashTags;
        }

        /**
         * Arrays.asList wraps the varargs array, so the resulting list has a fixed size and cannot
         * be added to or removed from.
         */
        public void setHashtags(final String... hashTags) {
            mHashtags = Arrays.asList(hashTags);
        }

        public boolean isPhotoRequired(){
            return mIsPhotoRequired;
        }

        public void setIsPhotoRequired(final boolean isPhotoRequired){
            mIsPhotoRequired = isPhotoRequired;
        }

        public String getActivityTitle(){
            return mActivityTitle;
        }

        public void setActivityTitle(final String activityTitle){
            mActivityTitle = activityTitle;
        }
    }

}
