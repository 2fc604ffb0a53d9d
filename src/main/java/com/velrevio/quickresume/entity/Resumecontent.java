/*
 * A mutable holder for one list item: its text, two image values, an enable flag, numeric keys, a
 * resource name and the activity class it points to. The constructors fill larger and larger
 * subsets of the fields, and every field has a getter and a setter.
 */
package com.velrevio.quickresume.entity;

public class Resumecontent {

    String ItemName;
    int itemPng;
    int itemRightPng;
    int enable;
    int zENT;
    int zPK;
    int zPrimaryKeyPk;
    String resourcesItemName;
    /**
     * A raw Class, so any class can be stored here and getActivityClass returns it unchecked.
     */
    Class activityClass;


    /**
     * Leaves every field at its default: null for the strings and the class, 0 for the ints.
     */
    public Resumecontent() {
    }

    /**
     * Leaves enable, zENT, zPK and zPrimaryKeyPk at 0 and resourcesItemName null.
     */
    public Resumecontent(String itemName, int itemPng, int itemRightPng, Class activityClass) {
        ItemName = itemName;
        this.itemPng = itemPng;
        this.itemRightPng = itemRightPng;
        this.activityClass = activityClass;
    }

    /**
     * Same as the four-argument form plus enable; the key fields stay 0.
     */
    public Resumecontent(String itemName, int itemPng, int itemRightPng, int enable,Class activityClass) {
        ItemName = itemName;
        this.itemPng = itemPng;
        this.itemRightPng = itemRightPng;
        this.enable = enable;
        this.activityClass = activityClass;
    }

    /**
     * Even the fullest constructor leaves zPrimaryKeyPk at 0 and resourcesItemName null; only
     * their setters fill them.
     */
    public Resumecontent(String itemName, int itemPng, int itemRightPng, int enable, int zENT, int zPK, Class activityClass) {
        ItemName = itemName;
        this.itemPng = itemPng;
        this.itemRightPng = itemRightPng;
        this.enable = enable;
        this.zENT = zENT;
        this.zPK = zPK;
        this.activityClass = activityClass;
    }

    public String getItemName() {
        return ItemName;
    }

    public void setItemName(String itemName) {
        ItemName = itemName;
    }

    public int getItemPng() {
        return itemPng;
    }

    public void setItemPng(int itemPng) {
        this.itemPng = itemPng;
    }

    public int getItemRightPng() {
        return itemRightPng;
    }

    public void setItemRightPng(int itemRightPng) {
        this.itemRightPng = itemRightPng;
    }

    public Class getActivityClass() {
        return activityClass;
    }

    public void setActivityClass(Class activityClass) {
        this.activityClass = activityClass;
    }

    public int getEnable() {
        return enable;
    }

    public void setEnable(int enable) {
        this.enable = enable;
    }

    public int getzENT() {
        return zENT;
    }

    public void setzENT(int zENT) {
        this.zENT = zENT;
    }

    public int getzPK() {
        return zPK;
    }

    public void setzPK(int zPK) {
        this.zPK = zPK;
    }

    public String getResourcesItemName() {
        return resourcesItemName;
    }

    public void setResourcesItemName(String resourcesItemName) {
        this.resourcesItemName = resourcesItemName;
    }

    public int getzPrimaryKeyPk() {
        return zPrimaryKeyPk;
    }

    public void setzPrimaryKeyPk(int zPrimaryKeyPk) {
        this.zPrimaryKeyPk = zPrimaryKeyPk;
    }
}
