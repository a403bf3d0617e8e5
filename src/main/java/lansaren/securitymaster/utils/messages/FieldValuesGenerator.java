/*
 * Contract for producing a value for each kind of field data type, with one overload per concrete
 * DataType subclass. The default generate(DataType) picks the overload by runtime type. Callers
 * holding only the base type go through it, including implementations that recurse into array
 * elements or nested records. Array and class types return containers whose elements are
 * themselves generated values.
 */
package lansaren.securitymaster.utils.messages;

import lansaren.qsrv.hf.pub.md.ArrayDataType;
import lansaren.qsrv.hf.pub.md.BinaryDataType;
import lansaren.qsrv.hf.pub.md.BooleanDataType;
import lansaren.qsrv.hf.pub.md.CharDataType;
import lansaren.qsrv.hf.pub.md.ClassDataType;
import lansaren.qsrv.hf.pub.md.DataType;
import lansaren.qsrv.hf.pub.md.DateTimeDataType;
import lansaren.qsrv.hf.pub.md.EnumDataType;
import lansaren.qsrv.hf.pub.md.FloatDataType;
import lansaren.qsrv.hf.pub.md.IntegerDataType;
import lansaren.qsrv.hf.pub.md.TimeOfDayDataType;
import lansaren.qsrv.hf.pub.md.VarcharDataType;

import java.util.List;

public interface FieldValuesGenerator {
    Number generate(IntegerDataType type);
    Number generate(FloatDataType type);
    Boolean generate(BooleanDataType type);
    Long generate(DateTimeDataType type);
    String generate(VarcharDataType type);
    String generate(EnumDataType type);
    String generate(CharDataType type);
    Integer generate(TimeOfDayDataType type);
    byte[] generate(BinaryDataType type);


    /**
     * Elements come back as Objects because their type is only known at run time, from the element
     * DataType.
     */
    List<Object> generate(ArrayDataType type);
    Object generate(ClassDataType type);

    default Object generate(DataType type) {
        // The checks run in order and the first match wins, so a DataType subclass with no branch
        // here reaches the exception below.
        if (type instanceof IntegerDataType) {
            return generate((IntegerDataType)type);
        } else if (type instanceof FloatDataType) {
            return generate((FloatDataType)type);
        } else if (type instanceof BooleanDataType) {
            return generate((BooleanDataType) type);
        } else if (type instanceof DateTimeDataType) {
            return generate((DateTimeDataType) type);
        } else if (type instanceof VarcharDataType) {
            return generate((VarcharDataType) type);
        } else if (type instanceof EnumDataType) {
            return generate((EnumDataType) type);
        } else if (type instanceof CharDataType) {
            return generate((CharDataType) type);
        } else if (type instanceof TimeOfDayDataType) {
            return generate((TimeOfDayDataType) type);
        } else if (type instanceof BinaryDataType) {
            return generate((BinaryDataType) type);
        } else if (type instanceof ArrayDataType) {
            return generate((ArrayDataType) type);
        } else if (type instanceof ClassDataType) {
            return generate((ClassDataType) type);
        } else {
            throw new UnsupportedOperationException(String.format("Type %s is not supported.", type.getBaseName()));
        }
    }
}
