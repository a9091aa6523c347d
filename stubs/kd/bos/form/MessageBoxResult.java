// Stand-in of the kd.bos platform: the button a person pressed in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
