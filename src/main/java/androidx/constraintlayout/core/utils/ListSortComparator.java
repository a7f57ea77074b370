/*
 * Orders values for sorting; the mode picks both the element type and the rule. It is a raw
 * Comparator, so each mode casts its arguments, and a list holding another type throws
 * ClassCastException. The case labels have leading zeros, which Java reads as octal, so 0010 is
 * mode 8 and 0011 is mode 9. Modes 6, 8 and 9 and the default put pinned sheets first only while
 * AccountManager reports a subscription; otherwise they ignore pinning.
 */
package androidx.constraintlayout.core.utils;

import app.sheet.Group;
import app.sheet.Sheet;
import app.sync.AccountManager;
import java.util.Comparator;
import java.util.Date;
import markdown.TextSpan;

// компаратор сортировки
public final class ListSortComparator implements Comparator {
    public final int mode;

    public ListSortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object o1, Object o2) {
        switch (mode) {
            case 0001:
            // Mode 1 sorts numbers in ascending order.
            return ((Double) o1).compareTo((Double) o2);

            case 0002:
            // Longest strings come first: "abc" against "a" gives 1 - 3 = -2, so "abc" comes
            // first.
            return ((String) o2).length() - ((String) o1).length();

            case 0003:
            // по началу, затем с флагом paragraph вперёд, затем длинные вперёд
            TextSpan a1 = (TextSpan) o1;
            TextSpan a2 = (TextSpan) o2;
            if (a1.start > a2.start) {
                return 1;
            }
            // From here on, start is equal or smaller, so for equal starts a paragraph span comes
            // before a plain one.
            if (a1.start < a2.start || (a1.paragraph && !a2.paragraph)) {
                return -1;
            }
            if (!a1.paragraph && a2.paragraph) {
                return 1;
            }
            // Same start and same paragraph flag: the longer span comes first.
            return Integer.compare(a2.length, a1.length);

            case 0004:
            // сортировка по рейтингу
            Group g1 = (Group) o1;
            Group g2 = (Group) o2;
            // Highest rank comes first; mode 5 repeats the same rule.
            return Integer.compare(g2.rank, g1.rank);

            case 0005:
            // сортировка по рейтингу
            Group x = (Group) o1;
            Group y = (Group) o2;
            return Integer.compare(y.rank, x.rank);

            case 0006:
            Sheet s5 = (Sheet) o1;
            Sheet s6 = (Sheet) o2;
            if (AccountManager.getInstance().isSubscribed()) {
                // When subscribed: pinned sheets first, then lower version first, then the most
                // recently updated.
                if (s6.pinned == s5.pinned) {
                    if (s6.version == s5.version) {
                        return s6.updateTime.compareTo(s5.updateTime);
                    }
                    return s5.version < s6.version ? -1 : 1;
                }
                // Exactly one of the two is pinned; if o2 is the pinned one, o1 sorts after it.
                return s6.pinned ? 1 : -1;
            }
            else {
                if (s6.version == s5.version) {
                    return s6.updateTime.compareTo(s5.updateTime);
                }
                return s5.version < s6.version ? -1 : 1;
            }

            case 0007:
            Sheet s3 = (Sheet) o1;
            Sheet s4 = (Sheet) o2;
            int d2 = s4.updateTime.compareTo(s3.updateTime);
            // Most recently updated first; ties go to the newest creation.
            return d2 == 0 ? s4.createTime.compareTo(s3.createTime) : d2;

            case 0010:
            Sheet sheet1 = (Sheet) o1;
            Sheet sheet2 = (Sheet) o2;
            // Empty sheets compare as "", so they sort before any text. Equal texts fall back to
            // the newest creation first.
            String r1 = sheet1.empty ? "" : sheet1.text;
            Date c1 = sheet1.createTime;
            String r2 = sheet2.empty ? "" : sheet2.text;
            Date c2 = sheet2.createTime;
            if (AccountManager.getInstance().isSubscribed()) {
                return sheet2.pinned == sheet1.pinned ? (r1.equals(r2) ? c2.compareTo(c1) : r1.compareTo(r2)) : (sheet2.pinned ? 1 : -1);
            }
            else {
                return r1.equals(r2) ? c2.compareTo(c1) : r1.compareTo(r2);
            }

            case 0011:
            Sheet s1 = (Sheet) o1;
            Sheet s2 = (Sheet) o2;
            if (AccountManager.getInstance().isSubscribed()) {
                if (s2.pinned == s1.pinned) {
                    int d1 = s2.updateTime.compareTo(s1.updateTime);
                    return d1 == 0 ? s2.createTime.compareTo(s1.createTime) : d1;
                }
                return s2.pinned ? 1 : -1;
            }
            else {
                int d1 = s2.updateTime.compareTo(s1.updateTime);
                return d1 == 0 ? s2.createTime.compareTo(s1.createTime) : d1;
            }

            default:
            Sheet f1 = (Sheet) o1;
            Sheet f2 = (Sheet) o2;
            if (AccountManager.getInstance().isSubscribed()) {
                // Newest created first, kept behind pinned sheets while subscribed.
                return f2.pinned == f1.pinned ? f2.createTime.compareTo(f1.createTime) : f2.pinned ? 1 : -1;
            }
            return f2.createTime.compareTo(f1.createTime);
        }
    }
}
