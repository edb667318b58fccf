/*
 * TextBox that filters the text returned by getString when its input mode is PHONENUMBER, and that
 * stores a ValidatorListener which this class never calls itself.
 */
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// TextBox, который для телефонных номеров оставляет только цифры, скобки, '-', '+' и пробелы
public final class PhoneTextBox extends TextBox {

    public ValidatorListener listener;

    public PhoneTextBox(String title, String text, int maxSize, int constraints, ValidatorListener listener)
    {
        super(title, text, maxSize, constraints);
        this.listener=listener;
    }

    public final String getString()
    {
        String input=super.getString();

        // Masking with CONSTRAINT_MASK drops modifier flags, so only the base mode is compared;
        // null, empty or non-phone text is returned unchanged.
        if (input!=null && input.length()!=0 && (this.getConstraints() & TextField.CONSTRAINT_MASK)==TextField.PHONENUMBER)
        {
            StringBuffer sb=new StringBuffer(input);
            // x advances only past a kept character, because deleteCharAt shifts the next
            // character into index x; for example, "+7 a(9)" becomes "+7 (9)".
            for(int x=0;x<sb.length();)
            {
                char ch=sb.charAt(x);
                switch (ch)
                {
                    case '0':
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                    case '(':
                    case ')':
                    case '-':
                    case '+':
                    case ' ':
                        x++;
                        break;
                    default:
                        // Character.isDigit also keeps digits outside ASCII '0'-'9'.
                        if (Character.isDigit(ch)) x++;
                        else sb.deleteCharAt(x);
                        break;
                }
            }
            return new String(sb);
        }
        else return input;
    }

}
