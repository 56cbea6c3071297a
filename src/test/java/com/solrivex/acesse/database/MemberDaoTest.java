/*
 * Round-trips one Account through MemberDao: it inserts the account, reads every stored column
 * back through its getter, then clears the table and checks through a new DAO on the same context
 * that it is empty.
 */
package com.solrivex.acesse.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MemberDaoTest {

    @Test
    public void keepsTheSignedInMemberUntilCleared() {
        Context context = RuntimeEnvironment.getApplication();
        MemberDao dao = new MemberDao(context);
        // The leading 0 is never compared below; the other nineteen strings are mostly distinct,
        // so most swapped columns show up as a mismatch.
        dao.insertMember(new Account(0, "1001", "secret", "900", "901", "a@b.example", "+15551234567",
                "Ann", "Lee", "1", "01/02/1990", "1", "224", "03-04-2019", "5", "true", "7",
                "2020-01-01", "app", "1234"));

        ArrayList<Account> members = dao.getAllMembers();
        assertEquals(1, members.size());
        Account a = members.get(0);
        String[] got = {a.getMemberId(), a.getPassword(), a.getReferrerId(), a.getPresenterId(), a.getEmail(),
                a.getCellPhone(), a.getFirstName(), a.getLastName(), a.getGender(), a.getDob(), a.getLanguageId(),
                a.getCountryId(), a.getRegDate(), a.getLevelId(), a.getIsActive(), a.getUpdatedBy(),
                a.getLastActivity(), a.getRegisterFrom(), a.getPinCode()};
        String[] expected = {"1001", "secret", "900", "901", "a@b.example", "+15551234567", "Ann", "Lee", "1",
                "01/02/1990", "1", "224", "03-04-2019", "5", "true", "7", "2020-01-01", "app", "1234"};
        // The message names the column counted from 1 in getter order, so a failure points at the
        // field that differs.
        for (int i = 0; i < expected.length; i++) {
            assertEquals("column " + (i + 1), expected[i], got[i]);
        }

        dao.clearMembers();
        // Reading through a new MemberDao shows that the clear reached storage, not just the first
        // instance.
        assertTrue(new MemberDao(context).getAllMembers().isEmpty());
    }
}
