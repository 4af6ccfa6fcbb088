/*
 * Plain data holder for one listed app: its display name, package, icon, size and a selection
 * flag, all public and changeable after construction.
 */
package app.model;

import android.graphics.drawable.Drawable;

public class ProductItem {
    public String appName;
    public String appPkg;
    public Drawable appIcon;
    public long appSize;
    public boolean isChecked;

    public ProductItem(String appName, String appPkg, Drawable appIcon, long appSize, boolean isChecked){
        this.appName = appName;
        this.appPkg = appPkg;
        this.appIcon = appIcon;
        this.appSize = appSize;
        this.isChecked = isChecked;
    }
}
