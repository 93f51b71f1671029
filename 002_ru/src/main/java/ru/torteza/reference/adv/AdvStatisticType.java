/*
 * Lists the kinds of advertising statistic. With @XmlEnum, each constant's own name is its XML
 * value.
 */
package ru.torteza.reference.adv;

import javax.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum AdvStatisticType {
    BannerClick,
    BannerShow,
    Check,
    Present,
    MovieShowInMenu,
    MovieShowInService,
    UncompletedMovieShow,
    BannerShowAndPayment
}
