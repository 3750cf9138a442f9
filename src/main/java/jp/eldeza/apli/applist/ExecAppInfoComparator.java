/*
 * Sorts entries by label in String natural order.
 */
package jp.eldeza.apli.applist;

import java.util.Comparator;

/**
 * 実行アプリ情報クラス用のコンパレータ
 * アプリケーションラベルをキーとしてソートする
 */
public class ExecAppInfoComparator implements Comparator<ExecAppInfo> {
    // ラベルをキーとしたソート
    @Override
    public int compare(final ExecAppInfo argExecAppInfo1, final ExecAppInfo argExecAppInfo2) {
        // Case-sensitive, so "Zoo" sorts before "apple"; a null label throws NullPointerException.
        return argExecAppInfo1.getLabel().compareTo(argExecAppInfo2.getLabel());
    }
}
