/*
 * Stand-in for the operator billing service, which is not rebuilt here. It always answers
 * unpaid: no payment is made and nothing is sent.
 */
package uc.payment;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class PayPlatform {
    public static boolean a(MIDlet midlet, Displayable screen, String item, String cp, String game,
            String code, String channel, int price) {
        return false;
    }

    public static void a(String code, int state) {
    }
}
