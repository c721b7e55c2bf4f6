import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The game's texts, read from a plain UTF-8 resource. A line "[name]" starts the list `name`,
 * and each line after it, up to the next "[", is one entry, an empty line an empty entry.
 */
public class TextTable {
    private String text = "";

    public TextTable(String path) {
        try {
            InputStream inputStream = this.getClass().getResourceAsStream(path);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
            inputStream.close();
            this.text = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
        } catch (Exception exception) {
        }
    }

    public String[] getStrings(String name) {
        int start = this.text.indexOf("[" + name + "]\n") + name.length() + 3;
        // The list ends where the next line starting with "[" begins, or at the end of the text.
        int end = this.text.indexOf("\n[", start - 1) + 1;
        if (end <= 0) {
            end = this.text.length();
        }
        int count = 0;
        for (int i = start; i < end; ++i) {
            if (this.text.charAt(i) == '\n') {
                ++count;
            }
        }
        String[] strings = new String[count];
        for (int i = 0; i < count; ++i) {
            int next = this.text.indexOf('\n', start);
            strings[i] = this.text.substring(start, next);
            start = next + 1;
        }
        return strings;
    }
}
