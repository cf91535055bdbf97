/*
 * Wraps the PayPlatform SMS billing call behind a payment interface and reads its settings from
 * JAD properties. Both constructors fill touchRange and colorGroup with defaults and then call
 * bwPaySMSinit. That method resolves the service id, parses optional touch ranges, stores the
 * MIDlet and Displayable, and sizes the shared Tool.sentFlags array. doBwPay builds one billing
 * request, records the outcome in status[0] and, on success, marks that item in Tool.sentFlags.
 * isSend reads those flags, and update hands back the status array, which only bwPaySMSinit
 * creates.
 */
package calvirex;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import uc.payment.PayPlatform;

public class bwPaySMS
{
    public bwPaySMS(IISmsPaint paint, String cpId, int smsCount, int width, int height,
            MIDlet midlet, Displayable displayable, int offsetX, int offsetY, Font font, boolean enabled)
    {
        int defaultLeft[] = {
            0, 0, 0, 0
        };
        int defaultRight[] = {
            0, 0, 0, 0
        };
        // Two rows of four values: row 0 is filled from the LeftRang property and row 1 from
        // RightRang in bwPaySMSinit. Any slot those properties do not supply stays -1.
        touchRange = (new int[][] {
            new int[] {
                -1, -1, -1, -1
            }, new int[] {
                -1, -1, -1, -1
            }
        });
        // Default colours are 0 followed by three 0xffffff entries; setColorGroup can overwrite
        // them position by position.
        colorGroup = (new int[] {
            0, 0xffffff, 0xffffff, 0xffffff
        });
        bwPaySMSinit(cpId, smsCount, width, height, midlet, displayable, offsetX, offsetY, font,
                enabled);
    }

    /**
     * Same defaults and the same init call as the other constructor, only without the paint
     * argument.
     */
    public bwPaySMS(String cpId, int smsCount, int width, int height, MIDlet midlet,
            Displayable displayable, int offsetX, int offsetY, Font font, boolean enabled)
    {
        int defaultLeft[] = {
            0, 0, 0, 0
        };
        int defaultRight[] = {
            0, 0, 0, 0
        };
        touchRange = (new int[][] {
            new int[] {
                -1, -1, -1, -1
            }, new int[] {
                -1, -1, -1, -1
            }
        });
        colorGroup = (new int[] {
            0, 0xffffff, 0xffffff, 0xffffff
        });
        bwPaySMSinit(cpId, smsCount, width, height, midlet, displayable, offsetX, offsetY, font,
                enabled);
    }

    private boolean isTextBottom()
    {
        return true;
    }

    /**
     * Only sets locked when lock is true; state is not read, and nothing in this class sets locked
     * back to false.
     */
    private void changeSmsStatus(boolean lock, int state)
    {
        if (lock)
            locked = true;
    }

    /**
     * The whole body sits in one try block, so any exception ends initialisation silently. A
     * non-numeric touch range entry is one example; fields assigned after the failing step, such
     * as status, then stay unset.
     */
    public void bwPaySMSinit(String cpId, int smsCount, int width, int height, MIDlet midlet,
            Displayable displayable, int offsetX, int offsetY, Font font, boolean enabled)
    {
        try
        {
            this.cpId = cpId;
            // With no cpId passed in, the bw_cpid property is run through Tool.Decode and
            // Tool.smsNumber becomes the id; without the property the fallback is "13900". doBwPay
            // later cuts cpId into characters 0-2 and 3-4, so it needs at least five characters.
            if (this.cpId == null)
            {
                this.cpId = Tool.getJadInfo("bw_cpid");
                if (this.cpId != null)
                {
                    System.out.println((new StringBuffer()).append("cpid=").append(this.cpId).toString());
                    Tool.Decode(this.cpId);
                    this.cpId = Tool.smsNumber;
                } else
                {
                    this.cpId = "13900";
                }
            }
            // Values are comma-terminated: digits collect in stringbuffer until a comma, then are
            // parsed into the next slot. For example "10,20,30,40," fills all four slots, text
            // after the last comma is not parsed, and the loop stops once four values are stored.
            String s1 = Tool.getJadInfo("LeftRang");
            StringBuffer stringbuffer = new StringBuffer();
            int count = 0;
            if (s1 != null)
            {
                System.out.print("touchRange[0]=");
                for (int pos = 0; pos < s1.length(); pos++)
                    if (s1.charAt(pos) == ',')
                    {
                        touchRange[0][count] = Integer.parseInt(stringbuffer
                                .toString());
                        stringbuffer.delete(0, stringbuffer.length());
                        System.out.print((new StringBuffer()).append(" ").append(touchRange[0][count]).toString());
                        if (++count >= 4)
                            break;
                    } else
                    {
                        stringbuffer.append(s1.charAt(pos));
                    }

            }
            String s2 = Tool.getJadInfo("RightRang");
            // Buffer and counter are reset so leftover LeftRang digits cannot prefix the first
            // RightRang value.
            stringbuffer.delete(0, stringbuffer.length());
            count = 0;
            if (s2 != null)
            {
                System.out.print("touchRange[1]=");
                for (int pos = 0; pos < s2.length(); pos++)
                    if (s2.charAt(pos) == ',')
                    {
                        touchRange[1][count] = Integer.parseInt(stringbuffer
                                .toString());
                        stringbuffer.delete(0, stringbuffer.length());
                        System.out.print((new StringBuffer()).append(" ").append(touchRange[1][count]).toString());
                        if (++count >= 4)
                            break;
                    } else
                    {
                        stringbuffer.append(s2.charAt(pos));
                    }

            }
            System.out.println((new StringBuffer()).append("cpid=").append(this.cpId).toString());

            status = new String[2];
            Tool.midlet = midlet;
            this.displayable = displayable;
            Tool.getJadInfo("PayLeft");
            Tool.getJadInfo("PayRight");
            // Tool.sentFlags is static shared state holding one byte per SMS id, so ids passed to
            // doBwPay and isSend must lie in 0..smsCount-1.
            Tool.sentFlags = null;
            Tool.sentFlags = new byte[smsCount];
            Tool.syncSentFlags(false);
            kefuTel = Tool.getJadInfo("KeFuTel");
            System.out.println((new StringBuffer()).append("KeFuTel=").append(
                    kefuTel).toString());
            // KeFuTel is replaced by its decoded form from Tool.smsContent; it stays null when the
            // property is missing.
            if (kefuTel != null)
            {
                Tool.decodeText(kefuTel);
                kefuTel = Tool.smsContent;
            }
            return;
        }
        catch (Exception _ex)
        {
            return;
        }
    }

    /**
     * Copies only as many entries as both arrays hold: a shorter colors array keeps the remaining
     * defaults, and extra entries are ignored.
     */
    public void setColorGroup(int colors[])
    {
        for (int i = 0; i < colorGroup.length && i < colors.length; i++)
            colorGroup[i] = colors[i];

    }

    public void doBwPay(int price, int smsId, String itemInfo, boolean confirm, boolean resend)
    {
        try
        {
            System.out.println((new StringBuffer()).append("doBwPay sms id=").append(smsId).toString());
            System.out.println((new StringBuffer()).append("pric=").append(price).toString());
            System.out.println((new StringBuffer()).append("_itemInfo=").append(itemInfo).toString());
            // With price 0 or no itemInfo, the assignment inside the condition runs, so itemInfo
            // becomes the SMS-Billing-Code<smsId> property, or null if it is absent. When present,
            // it is decoded: Tool.smsContent becomes the item text and Tool.smsNumber is parsed as
            // the price.
            if ((price == 0 || itemInfo == null)
                    && (itemInfo = Tool.getJadInfo((new StringBuffer()).append("SMS-Billing-Code").append(smsId).toString())) != null)
            {
                Tool.Decode(itemInfo);
                itemInfo = Tool.smsContent;
                price = Integer.parseInt(Tool.smsNumber);
            }
            // Resets the outcome before each attempt, so update reports only this call; unlocked
            // is cleared for the same reason.
            status[0] = null;
            status[1] = null;
            unlocked = false;
            String ext;
            // When smsext<smsId> exists, the reference code and the item value are both decoded
            // and compared by hashCode. unlocked is set when the item content hash equals either
            // reference hash, or the item number hash equals the reference content hash.
            if ((ext = Tool.getJadInfo((new StringBuffer()).append("smsext").append(smsId).toString())) != null)
            {
                // compare the per-item extension code with the reference code
                Tool.Decode("9i3qFbeTAAs7zidbjCya2IIn7I1RZDigmyiWM2==");
                // Both reference hashes must be taken before the next Decode, because Decode
                // overwrites Tool.smsContent and Tool.smsNumber.
                int contentHash = Tool.smsContent.hashCode();
                int numberHash = Tool.smsNumber.hashCode();
                Tool.Decode(ext);
                if (contentHash != Tool.smsContent.hashCode() && numberHash != Tool.smsContent.hashCode())
                {
                    if (contentHash == Tool.smsNumber.hashCode() || numberHash == Tool.smsContent.hashCode())
                        unlocked = true;
                } else
                {
                    unlocked = true;
                }
            }
            String code;
            // The id is padded to two digits: 7 becomes "07" and 12 stays "12".
            if (smsId < 10)
                code = (new StringBuffer()).append("0").append(smsId).toString();
            else
                code = (new StringBuffer()).append("").append(smsId).toString();
            // The request uses cpId characters 0-2 and 3-4, the two-digit code, "01" and price*10,
            // so a price of 2 is sent as 20. On success status[0] is "2" and the sent flag is
            // stored and synced; on failure it is "3". An exception leaves status[0] null.
            if (PayPlatform.a(Tool.midlet, displayable, itemInfo, cpId.substring(0, 3), cpId.substring(3, 5), code,
                    "01", price * 10))
            {
                status[0] = "2";
                PayPlatform.a((new StringBuffer()).append("").append(code).toString(), 0);
                Tool.sentFlags[smsId] = 1;
                Tool.syncSentFlags(true);
                return;
            }
            status[0] = "3";
            return;
        }
        catch (Exception _ex)
        {
            return;
        }
    }

    public void paint(Graphics g)
    {
    }

    public void pointerPressed(int x, int y, boolean released)
    {
    }

    public void keyPressed(int keyCode)
    {
        if (locked);
    }

    public boolean isSend(int smsId)
    {
        // Reads the shared flag array, so smsId must lie within the size given to bwPaySMSinit.
        if (Tool.sentFlags[smsId] == 1)
            return true;
        return false;
    }

    public String getSmsData(int smsId)
    {
        return "";
    }

    public String getUserTips()
    {
        return null;
    }

    public String[] update()
    {
        try
        {
            // A successful smsext check forces status[0] to "2" whatever the billing call
            // returned. The same array instance is returned on every call.
            if (unlocked)
            {
                status[0] = "2";
                return status;
            }
        }
        catch (Exception _ex)
        {
        }
        return status;
    }

    private void SaveMessage(boolean sent)
    {
    }

    private int getOrder(int code)
    {
        int found = -1;
        int row;
        for (row = 0; row < ((Object[]) null).length; row++)
        {
            for (int column = 0; column < ((Object[]) null).length
                    && (((String) null).length() <= 0 || (found = Integer.parseInt(null)) != code); column++);

            if (found == code)
                break;
        }

        return row + 1;
    }

    private Displayable displayable;
    private String status[];
    private boolean locked;
    private String cpId;
    private int touchRange[][];
    private boolean unlocked;
    private String kefuTel;
    private int colorGroup[];
}
