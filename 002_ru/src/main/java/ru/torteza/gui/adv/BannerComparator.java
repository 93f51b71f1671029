/*
 * Orders banners by weight, heaviest first, for sorting before a playlist is built.
 */
package ru.torteza.gui.adv;

import java.util.Comparator;

import ru.torteza.reference.adv.Banner;

public class BannerComparator implements Comparator<Banner> {
    @Override
    public int compare(Banner o1, Banner o2) {
        return o2.getWeight() - o1.getWeight();
    }
}
