// Stand-in for com.google.android.gms.plus.model.people.PersonBuffer (Google+ API in Play services): the people of
// a result, which the caller releases once read. The stand-in's results hold no one, so there is nothing to free.
package com.google.android.gms.plus.model.people;

public final class PersonBuffer {

    public void release() {
    }
}
