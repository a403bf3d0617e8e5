/*
 * Stand-in for the tick database client (which can't be had): an enum class in a schema, the
 * names of its constants.
 */
package lansaren.qsrv.hf.pub.md;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import lansaren.util.collections.Visitor;

@XmlType(name = "enumClass")
public class EnumClassDescriptor extends ClassDescriptor {
    private static final long serialVersionUID = 1L;

    @XmlElement(name = "symbol")
    private String[] symbols;

    protected EnumClassDescriptor() {
    }

    public EnumClassDescriptor(String name, String title, String... symbols) {
        super(name, title);
        this.symbols = symbols.clone();
        initGuid("enum " + name + " " + String.join(" ", symbols));
    }

    public String[] getSymbols() {
        return symbols == null ? new String[0] : symbols;
    }

    @Override
    public void visitDependencies(Visitor<ClassDescriptor> visitor) {
    }
}
