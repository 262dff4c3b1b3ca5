/*
 * Fills the child views of a person block and reports taps on its e-mail and phone.
 * onFinishInflate looks the children up and attaches both tap listeners once. setBlockPerson then
 * stores the block and listener and, when asked, refreshContent fills every row. The tap listeners
 * read the stored listener and block at tap time, so a later setBlockPerson changes what taps
 * report without attaching them again. setBlockPerson must come after inflation, because
 * refreshContent uses the views found there.
 */
package br.com.lanlelio.smartcanvas.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lanlelio.smartcanvas.R;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentPerson;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;

import org.apache.commons.lang3.StringUtils;

/**
 * Displays one BlockContentPerson in the card details (root of view_block_person): cover, photo,
 * name, role and company, location, skills, e-mail and phone. Taps on the e-mail or the phone are
 * reported to the listener.
 */
public class BlockPersonView extends LinearLayout {

	/**
	 * Receives the whole person block with HIGH priority and shows its placeholder when loading
	 * fails.
	 */
	private MediaView mCover;
	private ImageView mPhoto;
	private TextView mName;
	private TextView mTitleAndCompany;
	private TextView mLocation;
	private TextView mSkills;
	private TextView mEmail;
	private TextView mPhone;

	/**
	 * A null block hides the whole view on the next refresh.
	 */
	private BlockContentPerson mPersonBlock;

	/**
	 * May be null, in which case e-mail and phone taps do nothing.
	 */
	private OnBlockContentPersonActionsClickListener mPersonActionsClickCallback;

	public interface OnBlockContentPersonActionsClickListener {
		void onEmailClicked(BlockPersonView personView, BlockContentPerson block,
				String email);

		void onPhoneClicked(BlockPersonView personView, BlockContentPerson block,
				String phone);
	}

	public BlockPersonView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	/**
	 * Method to initialize the views
	 * */
	private void initView() {
		mCover = (MediaView) findViewById(R.id.block_person_cover);
		mPhoto = (ImageView) findViewById(R.id.block_person_photo);
		mName = (TextView) findViewById(R.id.block_person_name);
		mTitleAndCompany = (TextView) findViewById(R.id.block_person_title_and_company);
		mLocation = (TextView) findViewById(R.id.block_person_location);
		mSkills = (TextView) findViewById(R.id.block_person_skills);
		mEmail = (TextView) findViewById(R.id.block_person_email);
		mPhone = (TextView) findViewById(R.id.block_person_phone);

		// The texts shown are the ones reported, so a tap always names what the user saw.
		mEmail.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPersonActionsClickCallback != null) {
					mPersonActionsClickCallback.onEmailClicked(BlockPersonView.this,
							mPersonBlock, mEmail.getText().toString());
				}
			}
		});
		mPhone.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPersonActionsClickCallback != null) {
					mPersonActionsClickCallback.onPhoneClicked(BlockPersonView.this,
							mPersonBlock, mPhone.getText().toString());
				}
			}
		});
	}

	/**
	 * With refresh false, only the block and listener change; the rows keep their current
	 * contents, while later taps already report the new block.
	 */
	public void setBlockPerson(final BlockContentPerson blockPerson,
			final OnBlockContentPersonActionsClickListener callback, boolean refresh) {
		mPersonActionsClickCallback = callback;
		mPersonBlock = blockPerson;
		if (refresh) {
			refreshContent();
		}
	}

	private void refreshContent() {
		if (mPersonBlock != null) {
			setVisibility(View.VISIBLE);
			mCover.setBlock(mPersonBlock, true, MediaView.AfterErrorBehavior.Placeholder, Priority.HIGH);
			// dontAnimate skips Glide's fade-in, and the person placeholder shows until the photo
			// arrives or when it fails.
			Glide
					.with(getContext())
					.load(mPersonBlock.getPersonPhotoUrl(128))
					.placeholder(R.drawable.ic_placeholder_person)
					.dontAnimate()
					.into(mPhoto);
			setText(mName, mPersonBlock.getPersonName());
			// The separator between role and company is read from string resources.
			setText(mTitleAndCompany, mPersonBlock.getPersonTitleAndCompany(getResources()
					.getString(R.string.general_person_role_and_company_separator)));
			setText(mLocation, mPersonBlock.getPersonLocation());
			setText(mSkills, mPersonBlock.getPersonSkills());
			setText(mEmail, mPersonBlock.getPersonEmail());
			setText(mPhone, mPersonBlock.getPersonPhone());
		} else {
			setVisibility(View.GONE);
		}
	}

	/**
	 * Blank texts hide their view, so a person without a phone shows no empty phone row.
	 */
	private void setText(TextView textView, String text) {
		// The text is set even when blank, so an empty value clears the previous person's text.
		textView.setText(text);
		// StringUtils.isBlank counts null, "" and whitespace-only text such as "  " as blank, so
		// any of them hides the row.
		textView.setVisibility(StringUtils.isBlank(text) ? View.GONE : View.VISIBLE);
	}

}
