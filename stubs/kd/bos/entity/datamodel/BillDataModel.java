// Stands in for the host's form engine, which implements IDataModel: a bill header object whose
// entry rows are set by row index.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class BillDataModel implements IDataModel {
    private final DynamicObject bill;
    private final String entryName;

    public BillDataModel(DynamicObject bill, String entryName) {
        this.bill = bill;
        this.entryName = entryName;
    }

    @Override
    public Object getValue(String name) {
        return bill.get(name);
    }

    @Override
    public void setValue(String name, Object value, int rowIndex) {
        bill.getDynamicObjectCollection(entryName).get(rowIndex).set(name, value);
    }
}
