/*
 * Holds a developer-defined field value whose number, type, scale, offset, name and developer data
 * index all come from a DeveloperFieldDefinition rather than from the field itself. Each getter
 * delegates to that definition, so it must be non-null before they are called.
 */
package com.garmin.fit;

import com.ralrevio.crux.fit.ICruxFitDeveloperField;

public class DeveloperField extends FieldBase implements ICruxFitDeveloperField {

    public DeveloperField(DeveloperFieldDefinition definition)
    {
        super();
        fieldDefinition = definition;
    }

    public DeveloperField(DeveloperField field)
    {
        super(field);
        // The copy shares the same definition object as the source field.
        fieldDefinition = field.fieldDefinition;
    }

    public int getNum()
    {
        return fieldDefinition.getNum();
    }

    public SubField getSubField(int index)
    {
        // Developer fields have no subfields here, so every index yields null.
        return null;
    }

    public int getType()
    {
        return fieldDefinition.getType();
    }

    public double getOffset()
    {
        return fieldDefinition.getOffset();
    }

    public double getScale()
    {
        return fieldDefinition.getScale();
    }

    public String getFieldName()
    {
        return fieldDefinition.getFieldName();
    }

    public short getDeveloperDataIndex()
    {
        return fieldDefinition.getDeveloperDataIndex();
    }

    /**
     * This field is public and can be reassigned from outside, and replacing it changes what every
     * delegating getter returns.
     */
    public DeveloperFieldDefinition fieldDefinition;

    public DeveloperFieldDefinition getFieldDefinition() {
        return fieldDefinition;
    }
}
