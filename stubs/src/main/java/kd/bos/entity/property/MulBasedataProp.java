// Stand-in for the host platform's multi-select base data property.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private String orgFunc;

    public MulBasedataProp(String name) {
        super(name, "mulbasedata");
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
