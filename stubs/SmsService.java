/**
 * Stand-in for the phone's messaging, which the game uses to pay by SMS: a billing service, not
 * rebuilt here. It sends nothing and always answers unpaid. Only a test's own call to setPaid
 * may change that answer, to check what the game grants for a paid message.
 */
public class SmsService {
    private static boolean paid = false;

    static void setPaid(boolean answer) {
        paid = answer;
    }

    // true when the message was sent and paid for
    static boolean send(String destination, String text) {
        return paid;
    }
}
