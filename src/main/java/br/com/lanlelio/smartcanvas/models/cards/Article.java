/*
 * Article attachment of a card, filled from an optional JSON object whose keys are read only when
 * present and non-null. It supplies a thumbnail URL, description and link, and writes itself back
 * to JSON for posting a card, under partly different key names.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.helpers.ImagesLoaderHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContent;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockContentAttachment;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;
import br.com.lanlelio.smartcanvas.utils.TextUtils;
import br.com.lanlelio.smartcanvas.utils.WindowUtils;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Article extends BlockContentAttachment implements Serializable {
  private static final long serialVersionUID = 3136755773654913579L;

  private String mContentUrl;
  private String mImageUrl;
  private String mDisplayName;
  private int mImageHeight;
  private int mImageWidth;

  /*** Constructors ***/

  public Article(Card card) throws Exception {
    this(card, (JSONObject) null);
  }

  public Article(Card card, String articleJsonStr) throws Exception {
    // A null string yields an article with every field unset rather than a parse error.
    this(card, articleJsonStr != null ? new JSONObject(articleJsonStr) : (JSONObject) null);
  }

  public Article(Card card, JSONObject articleJson) throws Exception {
    super(card, articleJson);

    if (articleJson != null) {
      if (!articleJson.isNull("contentURL")) {
        this.setContentUrl(articleJson.getString("contentURL"));
      }

      if (!articleJson.isNull("imageURL")) {
        this.setImageUrl(articleJson.getString("imageURL"));
      }

      if (!articleJson.isNull("displayName")) {
        // Display names are unescaped once on read, so toPostCardJson sends the unescaped text.
        this.setDisplayName(TextUtils.unescapeText(articleJson.getString("displayName")));
      }

      if (!articleJson.isNull("imageHeight")) {
        this.setImageHeight(articleJson.getInt("imageHeight"));
      }

      if (!articleJson.isNull("imageWidth")) {
        this.setImageWidth(articleJson.getInt("imageWidth"));
      }
    }
  }

  /*** BlockContentAttachment Methods ***/

  @Override
  public String getThumbnailUrl() {
    if (!StringUtils.isBlank(mImageUrl)) {
      // Appends image options to the URL: "k" and a width taken from the window, e.g. a window
      // width of 1080 gives "w1080". A blank or missing URL falls back to the placeholder for this
      // content.
      return ImagesLoaderHelper.appendAppEngineOptionsInImageUrl(mImageUrl, "k", String.format("w%d", WindowUtils.getInstance().getWidth()));
    } else {
      return ResourceUtils.getInstance().getPlaceholderUrlForContent(this);
    }
  }

  @Override
  public String getDescription() {
    // Falls back to the content URL when no display name was given, so the link shows instead of
    // an empty title.
    return mDisplayName != null ? mDisplayName : mContentUrl;
  }

  @Override
  public String getUrlLink() {
    return mContentUrl;
  }

  @Override
  public BlockContent.BlockContentType getContentBlockType() {
    return BlockContent.BlockContentType.Article;
  }

  @Override
  public JSONObject toPostCardJson() throws Exception {
    // The image URL goes out as originalImageURL and the sizes as height and width, not the keys
    // read in the constructor. Unset sizes are sent as 0, displayName takes getDescription's
    // fallback, and org.json drops any key whose value is null.
    JSONObject articleAttachmentJson = new JSONObject();

    articleAttachmentJson.put("type", "article");
    articleAttachmentJson.put("displayName", this.getDescription());
    articleAttachmentJson.put("originalImageURL", this.getImageUrl());
    articleAttachmentJson.put("contentURL", this.getContentUrl());
    articleAttachmentJson.put("height", this.getImageHeight());
    articleAttachmentJson.put("width", this.getImageWidth());

    return articleAttachmentJson;
  }

  /*** Getters and Setters Methods ***/

  public String getContentUrl() {
    return mContentUrl;
  }

  public void setContentUrl(String contentUrl) {
    this.mContentUrl = contentUrl;
  }

  public String getImageUrl() {
    return mImageUrl;
  }

  public void setImageUrl(String imageUrl) {
    this.mImageUrl = imageUrl;
  }

  public String getDisplayName() {
    return mDisplayName;
  }

  public void setDisplayName(String displayName) {
    this.mDisplayName = displayName;
  }

  public int getImageHeight() {
    return mImageHeight;
  }

  public void setImageHeight(int imageHeight) {
    this.mImageHeight = imageHeight;
  }

  public int getImageWidth() {
    return mImageWidth;
  }

  public void setImageWidth(int imageWidth) {
    this.mImageWidth = imageWidth;
  }
}
