package ru.jalbelor.mcis.core;

/**
 * DTO class,
 * Menu item - mCIS action button
 */
class CisMenuItem {
    public String caption;
    public String key;
    public long ord;
}
