package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;
import br.com.lanlelio.smartcanvas.models.cards.helpers.MatchCardHelper;

import com.bumptech.glide.Glide;

import org.apache.commons.lang3.StringUtils;

/**
 * Full-screen overlay announcing a match (root of overlay_match): the person's photo and a message
 * naming them, with buttons to open the card, send an e-mail, call, or close. The host shows and
 * hides it and acts on the buttons through the OverlayCallback.
 */
public class OverlayMatchView extends FrameLayout {

    private ImageView mPersonPhoto;
    private TextView mMessage;
    private View mOpenCardAction;
    private View mSendMailAction;
    private View mCallPhoneAction;
    private View mCloseAction;

    private MatchCardHelper mStackedCardHelper;
    private OverlayCallback mOverlayCallback;

    public interface OverlayCallback {
        void closeOverlay();

        void openCard(MatchCardHelper stackedCardHelper);

        void sendMail(MatchCardHelper stackedCardHelper);

        void callPhone(MatchCardHelper stackedCardHelper);
    }

    public OverlayMatchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {
        mPersonPhoto = (ImageView) findViewById(R.id.overlay_match_person_photo);
        mMessage = (TextView) findViewById(R.id.overlay_match_message);
        mOpenCardAction = findViewById(R.id.overlay_match_open_card);
        mSendMailAction = findViewById(R.id.overlay_match_send_mail);
        mCallPhoneAction = findViewById(R.id.overlay_match_call_phone);
        mCloseAction = findViewById(R.id.overlay_match_close);

        // The overlay starts hidden; the host fades it in from INVISIBLE when a match comes. While
        // shown, touches on it stop here and never reach the screen below.
        setVisibility(INVISIBLE);
        setClickable(true);

        mOpenCardAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOverlayCallback != null && mStackedCardHelper != null) {
                    mOverlayCallback.openCard(mStackedCardHelper);
                }
            }
        });
        mSendMailAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOverlayCallback != null && mStackedCardHelper != null) {
                    mOverlayCallback.sendMail(mStackedCardHelper);
                }
            }
        });
        mCallPhoneAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOverlayCallback != null && mStackedCardHelper != null) {
                    mOverlayCallback.callPhone(mStackedCardHelper);
                }
            }
        });
        mCloseAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOverlayCallback != null) {
                    mOverlayCallback.closeOverlay();
                }
            }
        });
    }

    public void setOverlayCallback(OverlayCallback overlayCallback) {
        mOverlayCallback = overlayCallback;
    }

    /**
     * With refresh false the match is only kept. A null match empties the overlay.
     */
    public void setStackedCardHelper(MatchCardHelper stackedCardHelper, boolean refresh) {
        mStackedCardHelper = stackedCardHelper;
        if (refresh) {
            refreshContent();
        }
    }

    private void refreshContent() {
        BlockContentPerson person = mStackedCardHelper != null ? mStackedCardHelper.getPerson() : null;

        Glide
                .with(getContext())
                .load(person != null ? person.getPersonPhotoUrl(128) : null)
                .placeholder(R.drawable.ic_placeholder_person)
                .dontAnimate()
                .into(mPersonPhoto);

        String name = person != null ? person.getPersonName() : null;
        mMessage.setText(getResources().getString(R.string.match_notification_text)
                .replace("### PERSON ###", name != null ? name : ""));

        // Mail and phone are offered only when the person has them.
        mSendMailAction.setVisibility(person != null && !StringUtils.isBlank(person.getPersonEmail()) ? VISIBLE : GONE);
        mCallPhoneAction.setVisibility(person != null && !StringUtils.isBlank(person.getPersonPhone()) ? VISIBLE : GONE);
        mOpenCardAction.setVisibility(person != null ? VISIBLE : GONE);
    }
}
