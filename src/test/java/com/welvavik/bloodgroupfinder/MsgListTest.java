/*
 * Sorts four contacts with the ExecuteServices.MsgList comparator and checks the order of their
 * names: those with a last message come first, then the rest, each group by name.
 */
package com.welvavik.bloodgroupfinder;

import com.welvavik.bloodgroupfinder.models.FriendListObj;
import com.welvavik.bloodgroupfinder.utils.ExecuteServices;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The contacts' order (job 11): those with a last message first, then by name. */
public class MsgListTest extends AppTestCase {

    /**
     * Only the name and last message vary, so these two fields alone decide the comparator's
     * order.
     */
    static FriendListObj friend(String name, String lastMessage) {
        return new FriendListObj(name, "1234", name, lastMessage, "0", "0", "");
    }

    @Test
    public void contactsWithMessagesComeFirstThenByName() {
        List<FriendListObj> list = new ArrayList<>(Arrays.asList(friend("zoe", ""), friend("Yann", "hi"),
                friend("adam", ""), friend("Bea", "hello")));
        // The input has Yann before Bea and zoe before adam, so the sort must reorder both groups.
        Collections.sort(list, new ExecuteServices.MsgList());
        List<String> names = new ArrayList<>();
        for (FriendListObj f : list)
            names.add(f.name);
        assertEquals(Arrays.asList("Bea", "Yann", "adam", "zoe"), names);
    }
}
