/*
 * Looks up a group in the saved consent, reading preferences afresh on each call.
 */
package otinternal.core.impl;

import android.content.Context;

import otinternal.core.impl.profile.ConsentProfileStore;

/**
 * Reads one group's status from the saved consent.
 */
public class GroupConsentReader {

    private final Context context;

    public GroupConsentReader(Context context) {
        this.context = context;
    }

    /**
     * @return 1 given, 0 denied, -1 when nothing is saved for the group
     */
    public int getConsentStatus(String groupId) {
        Integer status = (new ConsentProfileStore(context)).getSavedConsents().get(groupId);
        // With saved consent "C0001:1,C0002:0", "C0002" gives 0 and "C0003", which is absent,
        // gives -1.
        return status == null ? -1 : status;
    }
}
