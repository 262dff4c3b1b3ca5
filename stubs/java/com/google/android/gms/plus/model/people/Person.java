// Stand-in for com.google.android.gms.plus.model.people.Person (Google+ API in Play services): a profile made from a Google account name.
package com.google.android.gms.plus.model.people;

import java.util.Locale;

public final class Person {

    private final String mDisplayName;
    private final Name mName;

    /**
     * The name comes from the account's local part: "ana.silva@company.example" gives given name
     * "Ana", family name "Silva" and display name "Ana Silva" (words split at '.', '_', '-' and
     * '+'). An account has no photo, cover, profile page, gender or birthday here.
     */
    public Person(String accountName) {
        int at = accountName.indexOf('@');
        String localPart = at >= 0 ? accountName.substring(0, at) : accountName;
        StringBuilder given = new StringBuilder();
        StringBuilder family = new StringBuilder();
        for (String word : localPart.split("[._+-]+")) {
            if (word.isEmpty()) {
                continue;
            }
            String capitalized = word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1);
            // The first word becomes the given name and every later word joins the family name, so
            // "first.second.third" gives "First" and "Second Third"; the Google+ API instead gives
            // the names set on the user's profile.
            StringBuilder target = given.length() == 0 ? given : family;
            if (target.length() > 0) {
                target.append(' ');
            }
            target.append(capitalized);
        }
        mName = new Name(given.length() > 0 ? given.toString() : null,
                family.length() > 0 ? family.toString() : null);
        mDisplayName = family.length() > 0 ? given + " " + family : given.toString();
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public boolean hasName() {
        return mName.hasGivenName();
    }

    public Name getName() {
        return mName;
    }

    /**
     * Never null; without a photo its URL is null.
     */
    public Image getImage() {
        return new Image();
    }

    public Cover getCover() {
        return null;
    }

    public String getUrl() {
        return null;
    }

    public boolean hasGender() {
        return false;
    }

    public int getGender() {
        return Gender.OTHER;
    }

    public boolean hasBirthday() {
        return false;
    }

    public String getBirthday() {
        return null;
    }

    public static final class Gender {

        public static final int MALE = 0;
        public static final int FEMALE = 1;
        public static final int OTHER = 2;
    }

    public static final class Name {

        private final String mGivenName;
        private final String mFamilyName;

        private Name(String givenName, String familyName) {
            mGivenName = givenName;
            mFamilyName = familyName;
        }

        public boolean hasGivenName() {
            return mGivenName != null;
        }

        public String getGivenName() {
            return mGivenName;
        }

        public boolean hasFamilyName() {
            return mFamilyName != null;
        }

        public String getFamilyName() {
            return mFamilyName;
        }
    }

    public static final class Image {

        private Image() {
        }

        public String getUrl() {
            return null;
        }
    }

    public static final class Cover {

        public CoverPhoto getCoverPhoto() {
            return null;
        }

        public static final class CoverPhoto {

            public String getUrl() {
                return null;
            }
        }
    }
}
