package app.model;

import android.graphics.drawable.Drawable;

public class ProductItem {

    public ProductItem(String appName, String appPkg, Drawable appIcon, long appSize, boolean isChecked){
    }
}
