/*
 * Named group of cards identified by a string id, built empty, around existing Cards, as a copy or
 * from JSON. Cards added through it are pointed back at it with setBucket. Equality and hashing
 * use the id alone, and updateBucket merges a newer bucket's id, name and optionally cards into
 * this one. Display names come from the name, else a static id-to-name map, else the id itself.
 * Sorting and filtering are handed to the Cards collection.
 */
package br.com.lanlelio.smartcanvas.models.cards;

import android.util.Pair;

import br.com.lanlelio.smartcanvas.models.cards.base.BaseCardModel;
import br.com.lanlelio.smartcanvas.models.cards.collections.Cards;
import br.com.lanlelio.smartcanvas.models.menus.Category;
import br.com.lanlelio.smartcanvas.utils.ResourceUtils;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class Bucket extends BaseCardModel implements Serializable {
  private static final long serialVersionUID = 3347276893743800591L;

  /**
   * Filled once when the class is initialised, so ResourceUtils must be usable by then.
   */
  public static final HashMap<String, String> BUCKET_REFERENCES = ResourceUtils.getInstance().getBucketsNames();

  private String mId;
  private String mName;
  private Date mDate;
  private boolean isDefault;

  /**
   * Can be null after the Cards, copy or JSON constructors. Mutators go through ensureCards, and
   * readers check for null.
   */
  private Cards mCards;

  /*** Constructors ***/

  public Bucket() {
    mCards = new Cards(this);
  }

  public Bucket(Cards cards) {
    this.mCards = cards;

    if (this.mCards != null) {
      this.mCards.setBucket(this);
    }
  }

  public Bucket(String id, String name) {
    this.mId = id;
    this.mName = name;
    this.mCards = new Cards(this);
  }

  public Bucket(Bucket bucket) {
    if (bucket != null) {
      this.mId = bucket.getId();
      this.mName = bucket.getName();
      this.mDate = bucket.getDate();
      this.isDefault = bucket.isDefault();
      // The copy shares the source's Cards object, so card changes show in both buckets. A null
      // source leaves every field unset.
      this.mCards = bucket.getCards();
    }
  }

  public Bucket(String bucketJsonStr) throws Exception {
    this(new JSONObject(bucketJsonStr));
  }

  public Bucket(JSONObject bucketJson) throws Exception {
    if (!bucketJson.isNull("id")) {
      this.setId(bucketJson.getString("id"));
    }

    if (!bucketJson.isNull("name")) {
      this.setName(bucketJson.getString("name"));
    }

    if (!bucketJson.isNull("isDefault")) {
      this.setIsDefault(bucketJson.getBoolean("isDefault"));
    }

    if (!bucketJson.isNull("cards")) {
      // No date is read from JSON; it stays null until setDate or updateDate.
      this.setCards(new Cards(this, bucketJson.getJSONArray("cards")));
    }
  }

  public Bucket updateBucket(Bucket newBucket, boolean updateCards) throws Exception {
    // Ignores null, this same object and buckets with a blank id. Only non-null id and name are
    // copied, and isDefault and date are left unchanged.
    if (newBucket != null && newBucket != this && newBucket.isValid()) {
      if (newBucket.getId() != null) {
        this.setId(newBucket.getId());
      }

      if (newBucket.getName() != null) {
        this.setName(newBucket.getName());
      }

      if (updateCards && newBucket.getCards() != null) {
        this.ensureCards().updatedCards(newBucket.getCards());
      }
    }

    return this;
  }

  /*** Getters/Setters Methods ***/

  public String getId() {
    return mId;
  }

  public void setId(String id) {
    this.mId = id;
  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    this.mName = name;
  }

  public String getFormattedName() {
    String bucketName = mName != null ? mName : BUCKET_REFERENCES.get(mId);

    if (bucketName == null) {
      // Last resort: every character other than letters, digits and spaces becomes "_", then the
      // result is upper-cased, e.g. "top-news" gives "TOP_NEWS". The result is null when there is
      // no id.
      bucketName = mId != null ? mId.replaceAll("[^A-Za-z0-9 ]", "_").toUpperCase() : null;
    }

    return bucketName;
  }

  public boolean isVisible() {
    // Hidden when the formatted name is blank or equals the "### NULL ###" marker.
    return !StringUtils.isBlank(this.getFormattedName()) && !this.getFormattedName().equals("### NULL ###");
  }

  public boolean isDefault() {
    return isDefault;
  }

  public void setIsDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }

  public Cards getCards() {
    return mCards;
  }

  public void setCards(Cards cards) {
    // A null argument installs a fresh empty collection, so mCards is never left null here.
    this.mCards = cards != null ? cards.setBucket(this) : new Cards(this);
  }

  public Card getCard(int index) {
    // Returns null when there are no cards or index is not below the count.
    return (mCards != null && mCards.size() > index) ? mCards.get(index) : null;
  }

  public int getCardsCount() {
    return mCards != null ? mCards.size() : 0;
  }

  public boolean isEmpty() {
    return mCards != null ? mCards.isEmpty() : true;
  }

  public void addCard(Card card) {
    if (card != null) {
      // Each card is re-pointed to this bucket before insertion, so a card moved from another
      // bucket reports this one.
      ensureCards().add(card.setBucket(this));
    }
  }

  public void addCard(Card card, int location) {
    if (card != null) {
      ensureCards().add(location, card.setBucket(this));
    }
  }

  public void addCards(Cards cards) {
    if (cards != null) {
      ensureCards().addAll(cards.setBucket(this));
    }
  }

  public void addCards(Cards cards, int location) {
    if (cards != null) {
      ensureCards().addAll(location, cards.setBucket(this));
    }
  }

  public void removeCard(Card card) {
    if (card != null && mCards != null) {
      mCards.remove(card);
    }
  }

  public void removeCards(Cards cards) {
    if (cards != null && mCards != null) {
      mCards.removeAll(cards);
    }
  }

  public Date getDate() {
    return mDate;
  }

  public void setDate(Date date) {
    // A null date means the current time.
    this.mDate = date != null ? date : new Date();
  }

  public Bucket updateDate(Pair<Date, Date> sentAndReceivedDates) {
    // Uses the pair's second date; a null pair also falls back to now.
    this.setDate(sentAndReceivedDates != null ? sentAndReceivedDates.second : null);
    return this;
  }

  public boolean isValid() {
    return !StringUtils.isBlank(this.mId);
  }

  private Cards ensureCards() {
    if (mCards == null) {
      mCards = new Cards(this);
    }
    return mCards;
  }

  /*** Business Methods ***/

  public void sort(Comparator<Card> comparator) {
    if (this.mCards != null) {
      this.mCards.sort(comparator);
    }
  }

  public Bucket filterAndFormatBucket(Category category) throws RuntimeException {
    return this.filterAndFormatBucket(category, category != null ? category.getScreenType() : null);
  }

  public Bucket filterAndFormatBucket(Category category, Category.ScreenType screenType) throws RuntimeException {
    try {
      if (this.mCards != null) {
        this.mCards.filterAndFormatCards(category, screenType);
      }
    } catch (Exception e) {
      e.printStackTrace();

      // Any failure while filtering is printed and rethrown unchecked, so callers must catch
      // RuntimeException.
      throw new RuntimeException(e);
    }

    return this;
  }

  /*** Overridden Methods ***/

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Bucket bucket = (Bucket) o;
    // Two buckets with null ids compare equal, and hashCode agrees by using 0 for a null id.
    return mId != null ? mId.equals(bucket.mId) : bucket.mId == null;
  }

  @Override
  public int hashCode() {
    return mId != null ? mId.hashCode() : 0;
  }
}
