/*
 * Builds the form for entering a high-score name: a title, a labelled text field prefilled with
 * the given name and capped at TextInput.length characters, and an OK command, all worded from
 * GameCanvas.texts.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// The high-score name form; its words come from the /loc table
public final class NameForm extends Form
{
    public static Command okCommand;
    public static TextField nameField;

    public NameForm(String name)
    {
        super(GameCanvas.texts[26].toString());
        nameField = new TextField(GameCanvas.texts[27].toString(), name, TextInput.length, TextField.ANY);
        okCommand = new Command(GameCanvas.texts[28].toString(), Command.OK, 1);
        append(nameField);
        addCommand(okCommand);
    }
}
