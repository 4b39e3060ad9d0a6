// Stand-in for the host platform's amount field control.
package kd.bos.form.field;

public class AmountEdit extends FieldEdit {
}
