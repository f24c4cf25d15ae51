// Stands in for the host platform's kd.bos.form.IFormView: the view of an open form.
package kd.bos.form;

public interface IFormView {
    void setEnable(Boolean enable, int rowIndex, String... keys);
}
