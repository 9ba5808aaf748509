/*
 * Builds one shared FIT message definition, number 65283, for pedal readings: timestamp, side,
 * torque, cadence, efficiency, and two packed byte fields. Each packed field is split into twelve
 * components that all feed a single scaled target field. The class is abstract and only carries
 * the static template.
 */
package com.garmin.fit;

public abstract class WahooPedalMonitorMesg extends Mesg {

    public static final Mesg pedalMonitorMesg;

    static {
        pedalMonitorMesg = new Mesg("WahooPedalMonitorMesg", 65283);
        pedalMonitorMesg.addField(new Field("timestamp", 253, 134, 1.0d, 0.0d, "s", false, Profile.Type.DATE_TIME));
        pedalMonitorMesg.addField(new Field("side", 1, 0, 1.0d, 0.0d, "", false, Profile.Type.SIDE));
        // FIT decodes a value as raw / scale - offset, so a raw normal of 14 becomes 14 / 7 - 1 =
        // 1.0 and a raw 0 becomes -1.0.
        pedalMonitorMesg.addField(new Field("normals", 2, 132, 7.0d, 1.0d, "", false, Profile.Type.UINT16));
        // This byte field carries no value of its own; its components unpack it into field 2, the
        // normals.
        Field normals12Field = new Field("normals12", 3, 13, 1.0d, 0.0d, "", false, Profile.Type.BYTE);
        pedalMonitorMesg.addField(normals12Field);
        // Each of the twelve components takes 4 bits, so 48 bits (6 bytes) are consumed. Each gets
        // the same scale 7 and offset 1 as field 2, which gives a range from -1.0 (raw 0) to about
        // 1.14 (raw 15).
        normals12Field.components.add(new FieldComponent(2, false, 4, 7.0d, 1.0d));
        normals12Field.components.add(new FieldComponent(2, false, 4, 7.0d, 1.0d));
        normals12Field.components.add(new FieldComponent(2, false, 4, 7.0d, 1.0d));
        normals12Field.components.add(new FieldComponent(2, false, 4, 7.0d, 1.0d));
        normals12Field.components.add(new FieldComponent(2, false, 4, 7.0d, 1.0d));
        normals12Field.components.add(new FieldComponent(2, false, 4, 7.0d, 1.0d));
        normals12Field.components.add(new FieldComponent(2, false, 4, 7.0d, 1.0d));
        normals12Field.components.add(new FieldComponent(2, false, 4, 7.0d, 1.0d));
        normals12Field.components.add(new FieldComponent(2, false, 4, 7.0d, 1.0d));
        normals12Field.components.add(new FieldComponent(2, false, 4, 7.0d, 1.0d));
        normals12Field.components.add(new FieldComponent(2, false, 4, 7.0d, 1.0d));
        normals12Field.components.add(new FieldComponent(2, false, 4, 7.0d, 1.0d));
        // With scale 63 and offset 1, a raw 126 decodes to 126 / 63 - 1 = 1.0.
        pedalMonitorMesg.addField(new Field("tangents", 4, 134, 63.0d, 1.0d, "", false, Profile.Type.UINT32));
        Field tangents12Field = new Field("tangents12", 5, 13, 1.0d, 0.0d, "", false, Profile.Type.BYTE);
        pedalMonitorMesg.addField(tangents12Field);
        // Twelve 8-bit components, 96 bits (12 bytes) in all, unpack into field 4. Raw 0 decodes
        // to -1.0 and raw 255 to about 3.05.
        tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0d, 1.0d));
        tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0d, 1.0d));
        tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0d, 1.0d));
        tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0d, 1.0d));
        tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0d, 1.0d));
        tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0d, 1.0d));
        tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0d, 1.0d));
        tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0d, 1.0d));
        tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0d, 1.0d));
        tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0d, 1.0d));
        tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0d, 1.0d));
        tangents12Field.components.add(new FieldComponent(4, false, 8, 63.0d, 1.0d));
        pedalMonitorMesg.addField(new Field("torque", 6, 132, 1.0d, 0.0d, "", false, Profile.Type.UINT16));
        pedalMonitorMesg.addField(new Field("cadence", 7, 2, 1.0d, 0.0d, "", false, Profile.Type.UINT8));
        pedalMonitorMesg.addField(new Field("efficiency", 8, 2, 1.0d, 0.0d, "", false, Profile.Type.UINT8));
    }

    /**
     * Passes no name and number 0, as in the other message classes; only the static template holds
     * the real definition.
     */
    protected WahooPedalMonitorMesg() {
        super(null, 0);
    }
}
