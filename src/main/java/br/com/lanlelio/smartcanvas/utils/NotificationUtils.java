package br.com.lanlelio.smartcanvas.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.activities.CardCreateActivity;
import br.com.lanlelio.smartcanvas.activities.CardsDetailsActivity;
import br.com.lanlelio.smartcanvas.activities.CardsListActivity;
import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.managers.ThemeManager;
import br.com.lanlelio.smartcanvas.models.cards.Card;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;
import br.com.lanlelio.smartcanvas.models.cards.helpers.PostCardHelper;
import br.com.lanlelio.smartcanvas.models.notifications.CardNotification;
import br.com.lanlelio.smartcanvas.models.themes.Theme;

import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Center to Notifications behaviors.
 */
public class NotificationUtils {

    private final static String TAG = NotificationUtils.class.getSimpleName();

    private final NotificationManager mNotificationManager;
    private final Context mContext;

    private NotificationUtils(Context context) {
        // Keeps the application context rather than the caller's. The image loader callbacks hold
        // this object and may run after the caller's Activity is gone.
        mContext = context.getApplicationContext();
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Creates a new Notification Center using the given context.
     * @param context The context to be used.
     * @return A new Notification Center with the given context.
     */
    public static NotificationUtils getNewInstace(Context context) {
        // Every call returns a new instance. Instances share no state apart from the system
        // NotificationManager.
        return new NotificationUtils(context);
    }

    /**
     * Clears all notifications that this app is displaying on status bar.
     */
    public void clearNotifications() {
        // Removes every notification this app shows, including those posted by other instances of
        // this class, since they all share the system NotificationManager.
        mNotificationManager.cancelAll();
    }

    /**
     * Display a Message Notification given some message.
     * @param message A string that describes the message to be sent.
     */
    public void showMessageNotification(final String message) {

        try {
            NotificationCompat.Builder builder = getCardsNotificationBuilder(message);
            // The notification id is the message's hash code. Showing the same message text again
            // replaces the earlier notification instead of adding a second one.
            showNotification(message.hashCode(), builder);
        } catch (Exception e) {
            Log.e(TAG, "Message Has Probably Null Or Broken Value(s).", e);
        }
    }

    /**
     * Display a CardNotification on notification bar setting its content accordingly and
     * sending data to be displayed on CardDetailsActivity if clicked.
     * @param cardNotification The given CardNotification to be displayed.
     */
    public void showCardNotification (final CardNotification cardNotification) {

        // Only failures raised while building the notification and starting the image load are
        // caught here, for example a null author or image. Each callback wraps its own
        // showNotification call in a separate try.
        try {

            // Only the first attachment decides the layout. Notifications with no attachments, or
            // an attachment type not listed, use the text layout.
            if ( cardNotification.hasAttachments() ) {
                CardNotification.Attachment attachment = cardNotification.getAttachment(0);

                switch (attachment.getType()) {
                    case ARTICLE:
                        setupArticleNotification(cardNotification);
                        break;
                    case PHOTO:
                        setupPhotoNotification(cardNotification);
                        break;
                    case VIDEO:
                        setupVideoNotification(cardNotification);
                        break;
                    case DRIVE:
                        setupDriveNotification(cardNotification);
                        break;
                    default:
                        setupTextNotification(cardNotification);
                }
            } else {
                setupTextNotification(cardNotification);
            }

        } catch (Exception e) {
            Log.e(TAG, "CardNotification Has Probably Null Or Broken Value(s).", e);
        }
    }

    /**
     * Creates a Notification Builder (Cards) to define notification attributes.
     * @return The configured notification builder.
     */
    private NotificationCompat.Builder getCardsNotificationBuilder(String message) throws Exception {

        // define the notification click intent.
        PackageManager pm = mContext.getPackageManager();
        String packageName = mContext.getPackageName();
        // getLaunchIntentForPackage can return null when the package has no launcher activity.
        // setFlags would then throw, and showMessageNotification only logs that, so no
        // notification appears.
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        // setup activity flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // configure the pending intent to make the new activity.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0,
                intent, PendingIntent.FLAG_ONE_SHOT);
        // create the notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
                .setColor(ThemeManager.getInstance().getCurrentTheme().getPrimaryColorFromHue(Theme.Hue.N500).getColor())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // setup pending intent.
        builder.setContentIntent(pendingIntent);
        // setup default title and text.
        builder.setContentTitle(message);
        // The default text is the current time, formatted in the device's default time zone by
        // DateHelper.
        builder.setContentText(DateHelper.printSmartDateTime(new Date(), 2, 2, TimeZone.getDefault()));
        // return the configured builder.
        return builder;
    }

    /**
     * Creates a Notification Builder (Cards).
     * @return The configured notification builder.
     */
    private NotificationCompat.Builder getCardsNotificationBuilder(CardNotification cardNotification) throws Exception {

        // get card and cards objects.
        Card card = new Card(cardNotification);
        // Wraps the single card in a Cards collection of its bucket, so the details screen gets a
        // list that holds just this card.
        Cards cards = new Cards(card.getBucket(), card);

        // make the request code to the pending intent
        int cardRequestCode = 0;
        try {
            // Falls back to request code 0 when the id can't be read. Every notification that
            // falls back then shares one request code, so tapping any of them may open another
            // card's details, which is what the log message warns about.
            cardRequestCode = (int) card.getId();
        } catch (Exception e) {
            Log.e(TAG, "Card ID Cannot Be Found, Notifications Could Open Wrong.", e);
        }

        // make the shared memory object.
        SharedMemoryUtils sharedMemory = SharedMemoryUtils.getNewInstance();

        // make the intent to be launched
        Intent intent = new Intent(mContext, CardsDetailsActivity.class)
                // add the cards to the shared memory.
                .putExtra("cards_cached_key",
                        SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(sharedMemory, cards))
                        // add the card to the shared memory.
                .putExtra("card_cached_key",
                        SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(sharedMemory, card))
                        // flag as opened from notification
                .putExtra("opened_from_notification", true)
                        // add the shared memory object to intent.
                .putExtra("custom_shared_memory", sharedMemory)
                        // adding parent activity to go back in history.
                .putExtra("android.support.PARENT_ACTIVITY", CardsListActivity.class.getName())
                .putExtra("open_parent_activity", true)
                        // add flag clear top
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // add pending intent to the notification
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, cardRequestCode,
                intent, PendingIntent.FLAG_ONE_SHOT);

        // create the notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
                .setColor(ThemeManager.getInstance().getCurrentTheme().getPrimaryColorFromHue(Theme.Hue.N500).getColor())
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // No title or text is set here. Each setup method sets them, together with the style, once
        // the images have been loaded.
        builder.setContentIntent(pendingIntent);

        // return the builder for further modifications
        return builder;
    }

    /**
     * Setup an Article Notification Card.
     * @param cardNotification The CardNotification object that is the source of the card information.
     * @throws Exception
     */
    private void setupArticleNotification(final CardNotification cardNotification) throws Exception {

        // The builder and its tap intent are created before the image load starts. A failure while
        // building them reaches showCardNotification's catch, and no load is started.
        final NotificationCompat.Builder builder = getCardsNotificationBuilder(cardNotification);
        final ImagesLoaderHelper helper = new ImagesLoaderHelper(mContext);

        final ImagesLoaderHelper.Image imageAuthorPhoto = new ImagesLoaderHelper.Image(cardNotification.getAuthor().getImage().getUrl())
                .appEngineOptions(String.format("sz=%d", 128));

        if ( imageAuthorPhoto != null )
            helper.add(imageAuthorPhoto);

        // The notification is shown only from onAllImagesLoaded. If that callback never runs,
        // nothing is displayed for this card.
        helper.load(new ImagesLoaderHelper.ImagesLoaderCallback() {

            @Override public void onImageLoaded(ImagesLoaderHelper.Image image, Bitmap bitmap) {
                Log.i(TAG, "onImageLoaded: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ");
            }

            @Override
            public void onAllImagesLoaded(HashMap<ImagesLoaderHelper.Image, Bitmap> images, boolean isAllImagesLoaded) {

                // isAllImagesLoaded is only logged. The notification is still shown when some
                // images are missing, and the fallbacks below cover them.
                Log.i(TAG, "onAllImagesLoaded: "+isAllImagesLoaded);

                // notification big view style.
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.setBigContentTitle(cardNotification.getFormattedNotificationTitle(mContext));
                style.bigText(cardNotification.getFormattedNotificationText(mContext));

                // images.get returns null when the author photo didn't load. getAuthorPicture
                // passes that null through and the large icon is left unset.
                Bitmap authorPhoto = getAuthorPicture(images.get(imageAuthorPhoto));

                if (authorPhoto != null)
                    builder.setLargeIcon(authorPhoto);

                builder.setStyle(style);
                builder.setContentTitle(cardNotification.getFormattedNotificationTitle(mContext));
                builder.setContentText(cardNotification.getFormattedNotificationText(mContext));

                try {
                    // The notification id is the int value of the card notification id. A later
                    // notification for the same id replaces this one. A null id throws here, and
                    // the notification is skipped but still logged.
                    showNotification(cardNotification.getId().intValue(), builder);
                } catch (Exception e) {
                    Log.e(TAG, "CardNotification has probably null or broken value(s).", e);
                }

                // Runs after showing even when showNotification failed, because that failure is
                // caught just above. This way the loader is always released once the callback
                // finishes.
                helper.release(false);
            }

            @Override
            public void onImageLoadError(ImagesLoaderHelper.Image image, Exception e) {
                // A failed image is only logged. Showing the notification is left to
                // onAllImagesLoaded, which falls back when the image is absent.
                Log.e(TAG, "onImageLoadError: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ", e);
            }

            // Circle-crops the author picture for the large icon. A null bitmap is returned as
            // null, so callers can keep their own null check.
            private Bitmap getAuthorPicture(Bitmap originalAuthorPicture) {
                Bitmap alteredAuthorPicture = originalAuthorPicture;
                if ( alteredAuthorPicture != null )
                    alteredAuthorPicture = BitmapUtils.getCircleBitmap(alteredAuthorPicture);
                return alteredAuthorPicture;
            }
        });
    }

    /**
     * Setup a Video Notification Card.
     * @param cardNotification The CardNotification object that is the source of the card information.
     * @throws Exception
     */
    private void setupVideoNotification(final CardNotification cardNotification) throws Exception {

        final NotificationCompat.Builder builder = getCardsNotificationBuilder(cardNotification);
        final ImagesLoaderHelper helper = new ImagesLoaderHelper(mContext);

        final ImagesLoaderHelper.Image imageAuthorPhoto = new ImagesLoaderHelper.Image(cardNotification.getAuthor().getImage().getUrl())
                .appEngineOptions(String.format("sz=%d", 128));

        if ( imageAuthorPhoto != null )
            helper.add(imageAuthorPhoto);

        helper.load(new ImagesLoaderHelper.ImagesLoaderCallback() {

            @Override public void onImageLoaded(ImagesLoaderHelper.Image image, Bitmap bitmap) {
                Log.i(TAG, "onImageLoaded: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ");
            }

            @Override
            public void onAllImagesLoaded(HashMap<ImagesLoaderHelper.Image, Bitmap> images, boolean isAllImagesLoaded) {

                Log.i(TAG, "onAllImagesLoaded: "+isAllImagesLoaded);

                // notification big view style.
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.setBigContentTitle(cardNotification.getFormattedNotificationTitle(mContext));
                style.bigText(cardNotification.getFormattedNotificationText(mContext));

                Bitmap authorPhoto = getAuthorPicture(images.get(imageAuthorPhoto));

                if (authorPhoto != null)
                    builder.setLargeIcon(authorPhoto);

                builder.setStyle(style);
                builder.setContentTitle(cardNotification.getFormattedNotificationTitle(mContext));
                builder.setContentText(cardNotification.getFormattedNotificationText(mContext));

                try {
                    showNotification(cardNotification.getId().intValue(), builder);
                } catch (Exception e) {
                    Log.e(TAG, "CardNotification has probably null or broken value(s).", e);
                }

                helper.release(false);
            }

            @Override
            public void onImageLoadError(ImagesLoaderHelper.Image image, Exception e) {
                Log.e(NotificationUtils.class.getSimpleName(), "onImageLoadError: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ", e);
            }

            private Bitmap getAuthorPicture(Bitmap originalAuthorPicture) {
                Bitmap alteredAuthorPicture = originalAuthorPicture;
                if ( alteredAuthorPicture != null )
                    alteredAuthorPicture = BitmapUtils.getCircleBitmap(alteredAuthorPicture);
                return alteredAuthorPicture;
            }
        });
    }

    /**
     * Setup a Drive Notification Card.
     * @param cardNotification The CardNotification object that is the source of the card information.
     * @throws Exception
     */
    private void setupDriveNotification(final CardNotification cardNotification) throws Exception {

        final NotificationCompat.Builder builder = getCardsNotificationBuilder(cardNotification);
        final ImagesLoaderHelper helper = new ImagesLoaderHelper(mContext);

        final ImagesLoaderHelper.Image imageAuthorPhoto = new ImagesLoaderHelper.Image(cardNotification.getAuthor().getImage().getUrl())
                .appEngineOptions(String.format("sz=%d", 128));

        // The author image is requested with the same size option in every layout, so each layout
        // gets the same large icon.
        if ( imageAuthorPhoto != null )
            helper.add(imageAuthorPhoto);

        helper.load(new ImagesLoaderHelper.ImagesLoaderCallback() {

            @Override public void onImageLoaded(ImagesLoaderHelper.Image image, Bitmap bitmap) {
                Log.i(NotificationUtils.class.getSimpleName(), "onImageLoaded: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ");
            }

            @Override
            public void onAllImagesLoaded(HashMap<ImagesLoaderHelper.Image, Bitmap> images, boolean isAllImagesLoaded) {

                Log.i(NotificationUtils.class.getSimpleName(), "onAllImagesLoaded: "+isAllImagesLoaded);

                // notification big picture view style.
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.setBigContentTitle(cardNotification.getFormattedNotificationTitle(mContext));
                style.setSummaryText(cardNotification.getFormattedNotificationText(mContext));

                Bitmap authorPhoto = getAuthorPicture(images.get(imageAuthorPhoto));

                // With BigPictureStyle the author photo is also set as the expanded large icon, so
                // it still shows when the notification is expanded.
                if (authorPhoto != null) {
                    builder.setLargeIcon(authorPhoto);
                    style.bigLargeIcon(authorPhoto);
                }

                // Drive notifications always show the placeholder file picture as the big picture.
                // No attachment image is requested for them.
                Bitmap drivePhoto = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.placeholder_file);
                style.bigPicture(drivePhoto);
                builder.setStyle(style);
                builder.setContentTitle(cardNotification.getFormattedNotificationTitle(mContext));
                builder.setContentText(cardNotification.getFormattedNotificationText(mContext));

                try {
                    showNotification(cardNotification.getId().intValue(), builder);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "CardNotification has probably null or broken value(s).", e);
                }

                helper.release(false);
            }

            @Override
            public void onImageLoadError(ImagesLoaderHelper.Image image, Exception e) {
                Log.e(NotificationUtils.class.getSimpleName(), "onImageLoadError: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ", e);
            }

            private Bitmap getAuthorPicture(Bitmap originalAuthorPicture) {
                Bitmap alteredAuthorPicture = originalAuthorPicture;
                if ( alteredAuthorPicture != null )
                    alteredAuthorPicture = BitmapUtils.getCircleBitmap(alteredAuthorPicture);
                return alteredAuthorPicture;
            }
        });
    }

    /**
     * Setup a Photo Notification Card.
     * @param cardNotification The CardNotification object that is the source of the card information.
     * @throws Exception
     */
    private void setupPhotoNotification(final CardNotification cardNotification) throws Exception {

        final NotificationCompat.Builder builder = getCardsNotificationBuilder(cardNotification);
        final ImagesLoaderHelper helper = new ImagesLoaderHelper(mContext);

        final ImagesLoaderHelper.Image imageAuthorPhoto = new ImagesLoaderHelper.Image(cardNotification.getAuthor().getImage().getUrl())
                .appEngineOptions(String.format("sz=%d", 128));

        // Uses the first image of the first attachment. An attachment without images throws here,
        // before loading starts, so showCardNotification logs the error and shows nothing.
        final ImagesLoaderHelper.Image imagePhoto = new ImagesLoaderHelper.Image(cardNotification.getAttachment(0).getImage(0).getUrl());

        if ( imageAuthorPhoto != null )
            helper.add(imageAuthorPhoto);
        if ( imagePhoto != null )
            helper.add(imagePhoto);

        helper.load(new ImagesLoaderHelper.ImagesLoaderCallback() {

            @Override public void onImageLoaded(ImagesLoaderHelper.Image image, Bitmap bitmap) {
                Log.i(NotificationUtils.class.getSimpleName(), "onImageLoaded: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ");
            }

            @Override
            public void onAllImagesLoaded(HashMap<ImagesLoaderHelper.Image, Bitmap> images, boolean isAllImagesLoaded) {

                Log.i(NotificationUtils.class.getSimpleName(), "onAllImagesLoaded: "+isAllImagesLoaded);

                // notification big picture view style.
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.setBigContentTitle(cardNotification.getFormattedNotificationTitle(mContext));
                style.setSummaryText(cardNotification.getFormattedNotificationText(mContext));

                Bitmap authorPhoto = getAuthorPicture(images.get(imageAuthorPhoto));

                if (authorPhoto != null) {
                    builder.setLargeIcon(authorPhoto);
                    style.bigLargeIcon(authorPhoto);
                }

                Bitmap photo;
                // A photo that didn't load is replaced by the placeholder file picture, so the big
                // picture style always has a bitmap to show.
                if (images.get(imagePhoto) != null)
                    photo = images.get(imagePhoto);
                else photo = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.placeholder_file);

                style.bigPicture(photo);
                builder.setStyle(style);
                builder.setContentTitle(cardNotification.getFormattedNotificationTitle(mContext));
                builder.setContentText(cardNotification.getFormattedNotificationText(mContext));

                try {
                    showNotification(cardNotification.getId().intValue(), builder);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "CardNotification has probably null or broken value(s).", e);
                }

                helper.release(false);
            }

            @Override
            public void onImageLoadError(ImagesLoaderHelper.Image image, Exception e) {
                Log.e(NotificationUtils.class.getSimpleName(), "onImageLoadError: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ", e);
            }

            private Bitmap getAuthorPicture(Bitmap originalAuthorPicture) {
                Bitmap alteredAuthorPicture = originalAuthorPicture;
                if ( alteredAuthorPicture != null )
                    alteredAuthorPicture = BitmapUtils.getCircleBitmap(alteredAuthorPicture);
                return alteredAuthorPicture;
            }
        });
    }

    /**
     * Setup a Text Notification Card.
     * @param cardNotification The CardNotification object that is the source of the card information.
     * @throws Exception
     */
    private void setupTextNotification(final CardNotification cardNotification) throws Exception {

        final NotificationCompat.Builder builder = getCardsNotificationBuilder(cardNotification);
        final ImagesLoaderHelper helper = new ImagesLoaderHelper(mContext);

        final ImagesLoaderHelper.Image imageAuthorPhoto = new ImagesLoaderHelper.Image(cardNotification.getAuthor().getImage().getUrl())
                .appEngineOptions(String.format("sz=%d", 128));

        if ( imageAuthorPhoto != null )
            helper.add(imageAuthorPhoto);

        helper.load(new ImagesLoaderHelper.ImagesLoaderCallback() {

            @Override public void onImageLoaded(ImagesLoaderHelper.Image image, Bitmap bitmap) {
                Log.i(NotificationUtils.class.getSimpleName(), "onImageLoaded: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ");
            }

            @Override
            public void onAllImagesLoaded(HashMap<ImagesLoaderHelper.Image, Bitmap> images, boolean isAllImagesLoaded) {

                Log.i(NotificationUtils.class.getSimpleName(), "onAllImagesLoaded: "+isAllImagesLoaded);

                // notification big view style.
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.setBigContentTitle(cardNotification.getFormattedNotificationTitle(mContext));
                style.bigText(cardNotification.getFormattedNotificationText(mContext));

                Bitmap authorPhoto = getAuthorPicture(images.get(imageAuthorPhoto));

                if (authorPhoto != null)
                    builder.setLargeIcon(authorPhoto);

                builder.setStyle(style);
                builder.setContentTitle(cardNotification.getFormattedNotificationTitle(mContext));
                builder.setContentText(cardNotification.getFormattedNotificationText(mContext));

                try {
                    showNotification(cardNotification.getId().intValue(), builder);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "CardNotification has probably null or broken value(s).", e);
                }

                helper.release(false);
            }

            @Override
            public void onImageLoadError(ImagesLoaderHelper.Image image, Exception e) {
                Log.e(NotificationUtils.class.getSimpleName(), "onImageLoadError: "+image.getFormattedImageUrl() +" ( "+image.getSizeStr()+" ) ", e);
            }

            private Bitmap getAuthorPicture(Bitmap originalAuthorPicture) {
                Bitmap alteredAuthorPicture = originalAuthorPicture;
                if ( alteredAuthorPicture != null )
                    alteredAuthorPicture = BitmapUtils.getCircleBitmap(alteredAuthorPicture);
                return alteredAuthorPicture;
            }
        });
    }

    /**
     * Displays a Notification representing that a PostCard call was successful.
     * @param postCardHelper The PostCard call helper with all the information related to this call.
     * @param existingCard Request was to edit (card updating) or create (new card).
     */
    public void showPostCardNotification(PostCardHelper postCardHelper, boolean existingCard) {

        // Any failure before showing, for example a null card, is logged, and no notification is
        // shown for this post.
        try {
            // get the card object.
            Card card = postCardHelper.getCard();

            // notification builder.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.ic_action_notifications_done)
                    .setContentTitle( mContext.getString(
                            existingCard ? R.string.post_card_edited_success_notification_title : R.string.post_card_created_success_notification_title
                    ) )
                    .setContentText(mContext.getString(R.string.post_card_success_notification_message))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setAutoCancel(true)
                    .setColor(ThemeManager.getInstance().getCurrentTheme().getPrimaryColorFromHue(Theme.Hue.N500).getColor())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // get cards from card.
            Cards cards = new Cards(card.getBucket(), card);

            // make the request code to the pending intent
            int cardRequestCode = 0;
            // A failure to read the id leaves request code 0. The notification id below reads the
            // id again, so if that read fails too, the notification is not shown.
            try {
                // The card id is narrowed to int for the request code. It uses the same value as
                // the notification id below, so the tap intent and the notification slot line up
                // per card.
                cardRequestCode = (int) postCardHelper.getCardId();
            } catch (Exception e) {
                Log.e(TAG, "PostCardHelper ID cannot be found, notifications could open wrong.", e);
            }

            // make the shared memory object.
            SharedMemoryUtils sharedMemory = SharedMemoryUtils.getNewInstance();

            // make the intent to be launched
            Intent intent = new Intent(mContext, CardsDetailsActivity.class)
                    // add the cards to the shared memory.
                    .putExtra("cards_cached_key",
                            SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(sharedMemory, cards))
                            // add the card to the shared memory.
                    .putExtra("card_cached_key",
                            SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(sharedMemory, card))
                            // flag as opened from notification
                    .putExtra("opened_from_notification", true)
                            // add the shared memory object to intent.
                    .putExtra("custom_shared_memory", sharedMemory)
                            // adding parent activity to go back in history.
                    .putExtra("android.support.PARENT_ACTIVITY", CardsListActivity.class)
                    .putExtra("open_parent_activity", true)
                            // add flag clear top
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // add pending intent to the notification
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, cardRequestCode,
                    intent, PendingIntent.FLAG_ONE_SHOT);
            builder.setContentIntent(pendingIntent);

            // then, show notification
            try {
                // Uses the card id as the notification id. A later post for the same card, success
                // or failure, replaces this notification.
                showNotification((int) postCardHelper.getCardId(), builder);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "CardNotification has probably null or broken value(s).", e);
            }

        } catch (Exception e) {
            Log.e(TAG, "PostCardHelper has probably null or broken value(s).", e);
        }
    }

    /**
     * Displays a Notification representing that a PostCard call has failed.
     * @param postCard The PostCard call helper with all the information related to this call.
     * @param error The error that occur on the call attempt.
     */
    public void showPostCardNotification(PostCardHelper postCard, Exception error) {

        // Tapping a failure notification reopens the create screen with the PostCardHelper of the
        // failed call instead of the card details.
        try {
            // notification builder.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.ic_action_notifications_error)
                    .setContentTitle(mContext.getString(R.string.post_card_error_notification_title))
                    .setContentText(mContext.getString(R.string.post_card_error_notification_message))
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setAutoCancel(true)
                    .setColor(ThemeManager.getInstance().getCurrentTheme().getPrimaryColorFromHue(Theme.Hue.N500).getColor())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            // make the request code to the pending intent
            int cardRequestCode = 0;
            try {
                cardRequestCode = (int) postCard.getCardId();
            } catch (Exception e) {
                Log.e(TAG, "PostCardHelper ID cannot be found, notifications could open wrong.", e);
            }

            // make the shared memory object.
            SharedMemoryUtils sharedMemory = SharedMemoryUtils.getNewInstance();

            // make the intent to be launched
            Intent intent = new Intent(mContext, CardCreateActivity.class)
                    // add the PostCard to the shared memory.
                    .putExtra("post_card_cached_key",
                            SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(sharedMemory, postCard))
                            // add the shared memory object to intent.
                    .putExtra("custom_shared_memory", sharedMemory)
                            // adding parent activity to go back in history.
                    .putExtra("android.support.PARENT_ACTIVITY", CardsListActivity.class)
                    .putExtra("open_parent_activity", true)
                            // add flag clear top
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // add pending intent to the notification
            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, cardRequestCode,
                    intent, PendingIntent.FLAG_ONE_SHOT);
            builder.setContentIntent(pendingIntent);

            // then, show notification
            try {
                // Same id rule as the success notification. A success for this card later replaces
                // this failure notification, and the reverse.
                showNotification((int) postCard.getCardId(), builder);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "CardNotification has probably null or broken value(s).", e);
            }

        } catch (Exception e) {
            Log.e(TAG, "PostCardHelper has probably null or broken value(s).", e);
        }
    }

    /**
     * Display a MatchAttendee CardNotification on notification bar setting its content accordingly and
     * sending data to be displayed on CardDetailsActivity if clicked.
     * @param stackedCardHelper The MatchCardHelper helper from match attendee card notification.
     */
    public void showMatchAttendeeNotification (MatchCardHelper stackedCardHelper) {

        try {

            // Card and helper are final so the image callback can use them after this method
            // returns.
            final Card card = stackedCardHelper.getCard();
            final ImagesLoaderHelper helper = new ImagesLoaderHelper(mContext);

            // The person photo URL and the size option are both passed to the loader exactly as
            // given.
            final ImagesLoaderHelper.Image imageAuthorPhoto = new ImagesLoaderHelper.Image(stackedCardHelper.getPerson().getPersonPhotoUrl(64))
                    .appEngineOptions(String.format("sz=%d", 128));

            if ( imageAuthorPhoto != null )
                helper.add(imageAuthorPhoto);

            helper.load(new ImagesLoaderHelper.ImagesLoaderCallback() {

                @Override public void onImageLoaded(ImagesLoaderHelper.Image image, Bitmap bitmap) {
                    Log.i(NotificationUtils.class.getSimpleName(), "onImageLoaded: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ");
                }

                // When the person photo didn't load, getAuthorPicture returns null and the builder
                // gets no usable large icon. The notification is still shown.
                @Override
                public void onAllImagesLoaded(HashMap<ImagesLoaderHelper.Image, Bitmap> images, boolean isAllImagesLoaded) {

                    // Title and message are built from string resources. The person's name
                    // replaces the "### PERSON ###" placeholder in the message text.
                    Log.i(NotificationUtils.class.getSimpleName(), "onAllImagesLoaded: "+isAllImagesLoaded);

                    // create the title of the notification (R.string.match_notification_title)
                    String title = mContext.getString(R.string.match_notification_title);

                    // create the text of the notification (R.string.match_notification_text)
                    // replace the variable field with the person name.
                    String message = mContext.getString(R.string.match_notification_text)
                            .replace("### PERSON ###", stackedCardHelper.getPerson().getPersonName());

                    // notification builder.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                            .setSmallIcon(R.drawable.ic_action_notifications_done)
                            .setLargeIcon(getAuthorPicture(images.get(imageAuthorPhoto)))
                            .setContentTitle(title)
                            .setContentText(message)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(message))
                            .setPriority(NotificationCompat.PRIORITY_LOW)
                            .setAutoCancel(true)
                            .setColor(ThemeManager.getInstance().getCurrentTheme().getPrimaryColorFromHue(Theme.Hue.N500).getColor())
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                    // get cards from card.
                    Cards cards = new Cards(card.getBucket(), card);

                    // make the request code to the pending intent
                    int cardRequestCode = 0;
                    try {
                        // Falls back to request code 0 when the id can't be read. Notifications
                        // that share code 0 may open another card's details.
                        cardRequestCode = (int) stackedCardHelper.getCardId();
                    } catch (Exception e) {
                        Log.e(TAG, "MatchCardHelper ID cannot be found, notifications could open wrong.", e);
                    }

                    // make the shared memory object.
                    SharedMemoryUtils sharedMemory = SharedMemoryUtils.getNewInstance();

                    // make the intent to be launched
                    Intent intent = new Intent(mContext, CardsDetailsActivity.class)
                            // add the cards to the shared memory.
                            .putExtra("cards_cached_key",
                                    SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(sharedMemory, cards))
                                    // add the card to the shared memory.
                            .putExtra("card_cached_key",
                                    SharedMemoryUtils.SharedMemoryEntry.createCustomSharedMemoryEntryWithObject(sharedMemory, card))
                                    // flag as opened from notification
                            .putExtra("opened_from_notification", true)
                                    // add the shared memory object to intent.
                            .putExtra("custom_shared_memory", sharedMemory)
                                    // adding parent activity to go back in history.
                            .putExtra("android.support.PARENT_ACTIVITY", CardsListActivity.class)
                            .putExtra("open_parent_activity", true)
                                    // add flag clear top
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // add pending intent to the notification
                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, cardRequestCode,
                            intent, PendingIntent.FLAG_ONE_SHOT);
                    builder.setContentIntent(pendingIntent);

                    // then, show notification
                    try {
                        // The notification id is the card id, so a new match notification for the
                        // same card replaces the previous one.
                        showNotification((int) stackedCardHelper.getCardId(), builder);
                    } catch (Exception e) {
                        Log.e(getClass().getSimpleName(), "CardNotification has probably null or broken value(s).", e);
                    }

                    // Released after showing, whether or not showing succeeded.
                    helper.release(false);
                }

                @Override
                public void onImageLoadError(ImagesLoaderHelper.Image image, Exception e) {
                    Log.e(NotificationUtils.class.getSimpleName(), "onImageLoadError: " + image.getFormattedImageUrl() + " ( " + image.getSizeStr() + " ) ", e);
                }

                private Bitmap getAuthorPicture(Bitmap originalAuthorPicture) {
                    Bitmap alteredAuthorPicture = originalAuthorPicture;
                    if ( alteredAuthorPicture != null )
                        alteredAuthorPicture = BitmapUtils.getCircleBitmap(alteredAuthorPicture);
                    return alteredAuthorPicture;
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "MatchCardHelper has probably null or broken value(s).", e);
        }
    }

    /**
     * Utility method to show a notification on NotificationBar.
     * @param id The ID to show the notification.
     * @param builder The builder that has been set.
     * @throws Exception When builder is null.
     */
    private void showNotification(int id, NotificationCompat.Builder builder) throws Exception {
        // NotificationManager replaces any visible notification that has the same id. Callers
        // choose ids to decide which notifications replace each other and which stack.
        mNotificationManager.notify(id, builder.build());
    }
}
