/*
 * Holds one app entry: package name, class name, label and icon, set by the constructor, plus a
 * selection flag that is the only field with a setter. Label and icon are package-private and not
 * final, so classes in the same package may read or overwrite them directly.
 */
package jp.eldeza.apli.applist;

import android.graphics.drawable.Drawable;

/**
 * 実行アプリ情報クラス
 * アプリケーションラベル、アイコンや各種情報を保持する
 */
public class ExecAppInfo {
    private String packageName;         // パッケージ名
    private String className;           // クラス名
    String label;                       // アプリケーションラベル
    Drawable drawable;                  // アプリケーションアイコン
    /**
     * Starts false, so every new entry is unselected until setSelFlg(true) is called.
     */
    private boolean selFlg = false;     // 選択の状態

    public ExecAppInfo(
            String argPackageName,
            String argClassName,
            String argLabel,
            Drawable argDrawable
    ) {
        this.packageName = argPackageName;
        this.className = argClassName;
        this.label = argLabel;
        this.drawable = argDrawable;
    }

    /* String ---------------------------------------------------------- */
    public String getClassName() {
        return className;
    }
    public String getLabel() {
        return label;
    }
    public String getPackageName() {
        return packageName;
    }

    /* Drawable -------------------------------------------------------- */
    public Drawable getDrawable() {
        return drawable;
    }

    /* boolean --------------------------------------------------------- */
    public boolean getSelFlg() {
        return selFlg;
    }
    // 選択の制御
    public void setSelFlg(final boolean argSelFlg) {
        selFlg = argSelFlg;
    }
}
