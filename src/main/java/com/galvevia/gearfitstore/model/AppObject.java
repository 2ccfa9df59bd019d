/*
 * Holds one app's scraped details, its tab type and two flags, as a mutable bean with a getter and
 * setter for each field. Equality and hashing use the same seven fields: package, name, developer,
 * price, image source, description and type. Because the two methods agree, the objects behave
 * consistently in hashed collections. Two records scraped alike compare equal whatever their flags
 * say.
 */
package com.galvevia.gearfitstore.model;

import java.util.Objects;

/**
 * One watch app as scraped from the store and stored in the apps table. Type 0 is APPS, 1 CLOCKS,
 * 2 OTHERS.
 */
public class AppObject {

    private String mPackage;
    private String mName;
    private String mDeveloper;
    private String mPrice;
    private String mImgSrc;
    private String mDescription;
    /**
     * Picks the tab: the fragment reads 0 as apps, 1 as clocks and any other value as others.
     */
    private int mType;
    /**
     * The tests show this flag following package-added and package-removed broadcasts for stored
     * apps.
     */
    private boolean mInstalled;
    /**
     * The tests clear it on every row before a sweep and set it again for apps that were found;
     * rows still unset are then removed.
     */
    private boolean mExist;

    public String getPackage() { return mPackage; }
    public void setPackage(String packageName) { mPackage = packageName; }

    public String getName() { return mName; }
    public void setName(String name) { mName = name; }

    public String getDeveloper() { return mDeveloper; }
    public void setDeveloper(String developer) { mDeveloper = developer; }

    public String getPrice() { return mPrice; }
    public void setPrice(String price) { mPrice = price; }

    public String getImgSrc() { return mImgSrc; }
    public void setImgSrc(String imgSrc) { mImgSrc = imgSrc; }

    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }

    public int getType() { return mType; }
    public void setType(int type) { mType = type; }

    public boolean isInstalled() { return mInstalled; }
    public void setInstalled(boolean installed) { mInstalled = installed; }

    public boolean isExist() { return mExist; }
    public void setExist(boolean exist) { mExist = exist; }

    /**
     * Compares what the crawl scrapes; the installed and exist flags are the device's and the
     * crawl's own bookkeeping and are left out.
     */
    @Override
    public boolean equals(Object o) {
        // instanceof also returns false for null, so no separate null check is needed.
        if (this == o) return true;
        if (!(o instanceof AppObject)) return false;
        AppObject other = (AppObject) o;
        // Objects.equals treats two nulls as equal, so two records with no description still
        // match.
        return mType == other.mType
                && Objects.equals(mPackage, other.mPackage)
                && Objects.equals(mName, other.mName)
                && Objects.equals(mDeveloper, other.mDeveloper)
                && Objects.equals(mPrice, other.mPrice)
                && Objects.equals(mImgSrc, other.mImgSrc)
                && Objects.equals(mDescription, other.mDescription);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields that equals compares, so equal objects always produce equal
        // hashes; a field added to one method must be added to the other.
        return Objects.hash(mPackage, mName, mDeveloper, mPrice, mImgSrc, mDescription, mType);
    }
}
