// Stand-in for com.google.android.gms.plus.People (Google+ API in Play services): the person behind a connected client.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

public final class People {

    People() {
    }

    /**
     * The person made from the client's account.
     */
    public Person getCurrentPerson(GoogleApiClient client) {
        return new Person(Account.of(client).name);
    }

    /**
     * The stand-in knows no one but the user, so no one else is visible.
     */
    public PendingResult<LoadPeopleResult> loadVisible(GoogleApiClient client, String pageToken) {
        Account.of(client);
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            @Override
            public PersonBuffer getPersonBuffer() {
                return new PersonBuffer();
            }

            @Override
            public String toString() {
                return "LoadPeopleResult{people=[]}";
            }
        });
    }

    public interface LoadPeopleResult {
        PersonBuffer getPersonBuffer();
    }
}
