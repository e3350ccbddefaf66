package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;

import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.testing.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs, each from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void signUpFromTheLogInScreenLogsTheNewUserIn() {
        App.signUp("ann_1");

        assertEquals("ann_1", UserStore.getInstance().getWithToken(PassportUser.getLoggedInUserUuid()).getUserName());
    }
}
