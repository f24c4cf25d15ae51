// Stands in for the host's form engine, which implements IFormView: remembers which fields are
// enabled on which entry row.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class BillFormView implements IFormView {
    private final Map<String, Boolean> enabled = new HashMap<>();

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, enable);
        }
    }

    /** Null while the field's state on the row was never set. */
    public Boolean isEnable(String key, int rowIndex) {
        return enabled.get(key + "#" + rowIndex);
    }
}
