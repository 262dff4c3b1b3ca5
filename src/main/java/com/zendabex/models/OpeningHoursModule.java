/*
 * A named list type of OpeningHours that ObjectMapSerializer passes to Gson as the class for the
 * openingHours property.
 */
package com.zendabex.models;

import java.util.ArrayList;

public class OpeningHoursModule extends ArrayList<OpeningHours> {
    private static final long serialVersionUID = 1L;
}
