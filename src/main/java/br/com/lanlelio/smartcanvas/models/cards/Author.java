/*
 * Author block of a card, filled from optional JSON keys, giving a display name with alias
 * fallback, a picture URL and publish-date text. Absent keys leave strings null and numbers at 0.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import br.com.lanlelio.smartcanvas.helpers.DateHelper;
import br.com.lanlelio.smartcanvas.models.cards.base.BlockInfo;
import br.com.lanlelio.smartcanvas.utils.TextUtils;

import java.io.Serializable;
import java.util.TimeZone;

import org.json.JSONObject;

public class Author extends BlockInfo implements Serializable {
  private static final long serialVersionUID = 3236755773654903578L;

  private long mId;
  private String mAuthorDisplayName;
  private String mAuthorAlias;
  private String mAuthorImageUrl;
  private String mProviderUserId;
  private long mPublishDate;

  /*** Constructors ***/

  public Author(Card card) throws Exception {
    this(card, (JSONObject) null);
  }

  public Author(Card card, String authorJsonStr) throws Exception {
    this(card, new JSONObject(authorJsonStr));
  }

  public Author(Card card, JSONObject authorJson) throws Exception {
    super(card, authorJson);

    if (authorJson != null) {
      if (!authorJson.isNull("authorDisplayName")) {
        this.setAuthorDisplayName(TextUtils.unescapeText(authorJson.getString("authorDisplayName")));
      }

      if (!authorJson.isNull("authorAlias")) {
        this.setAuthorAlias(authorJson.getString("authorAlias"));
      }

      if (!authorJson.isNull("authorId")) {
        // The JSON key authorId fills mId, which stays 0 when the key is absent.
        this.setId(authorJson.getLong("authorId"));
      }

      if (!authorJson.isNull("authorImageURL")) {
        this.setAuthorImageUrl(authorJson.getString("authorImageURL"));
      }

      if (!authorJson.isNull("providerUserId")) {
        this.setProviderUserId(authorJson.getString("providerUserId"));
      }

      if (!authorJson.isNull("publishDate")) {
        // Kept as the raw long from JSON and only turned into text by getFormattedCardDate.
        this.setPublishDate(authorJson.getLong("publishDate"));
      }
    }
  }

  /*** BlockInfo Methods ***/

  @Override
  public BlockInfoType getInfoBlockType() {
    return BlockInfoType.Author;
  }

  /*** Getters and Setters Methods ***/

  public long getId() {
    return mId;
  }

  public void setId(long id) {
    this.mId = id;
  }

  public String getAuthorDisplayName() {
    return mAuthorDisplayName;
  }

  public void setAuthorDisplayName(String authorDisplayName) {
    this.mAuthorDisplayName = authorDisplayName;
  }

  public String getAuthorAlias() {
    return mAuthorAlias;
  }

  public void setAuthorAlias(String authorAlias) {
    this.mAuthorAlias = authorAlias;
  }

  public String getAuthorImageUrl() {
    return mAuthorImageUrl;
  }

  public void setAuthorImageUrl(String authorImageUrl) {
    this.mAuthorImageUrl = authorImageUrl;
  }

  public String getProviderUserId() {
    return mProviderUserId;
  }

  public void setProviderUserId(String providerUserId) {
    this.mProviderUserId = providerUserId;
  }

  public long getPublishDate() {
    return mPublishDate;
  }

  public void setPublishDate(long publishDate) {
    this.mPublishDate = publishDate;
  }

  public String getFormattedCardDate() {
    String cardDate;

    try {
      // Formats the publish date of the card's author, read through mCard rather than from this
      // object, in the device's default time zone. Any exception, including a missing card or
      // author, yields null.
      cardDate = DateHelper.printSmartDate(mCard.getAuthor().getPublishDate(), 1, TimeZone.getDefault());
    } catch (Exception e) {
      cardDate = null;

      e.printStackTrace();
    }

    return cardDate;
  }

  public String getAuthorName() {
    // Prefers the display name and falls back to the alias, which may also be null.
    return this.getAuthorDisplayName() != null ? this.getAuthorDisplayName() : this.getAuthorAlias();
  }

  public String getAuthorPictureUrl() {
    return this.getAuthorImageUrl();
  }
}
