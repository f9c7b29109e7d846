// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk): the answer to a push command (e.g. register).
package com.xiaomi.mipush.sdk;

import java.util.ArrayList;
import java.util.List;

public class MiPushCommandMessage {

    private final List<String> mCommandArguments = new ArrayList<>();

    public List<String> getCommandArguments() {
        return mCommandArguments;
    }
}
