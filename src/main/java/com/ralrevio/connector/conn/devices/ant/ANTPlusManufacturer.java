/*
 * Maps ANT+ manufacturer codes to enum constants, each carrying a display key, and fromCode looks
 * up a constant from a raw integer reported by a sensor. The class initializer builds an int-keyed
 * table from every constant. It fails class loading if two constants share a code or a key, so a
 * duplicate added to the list is caught the first time the enum is used. Unknown codes fall back
 * to INVALID rather than null, so callers can always call getKey or getCode on the result.
 */
package com.ralrevio.connector.conn.devices.ant;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Map;

/**
 * An enumeration of ANT+ manufacturers
 * 
 * @see ANTPlusManufacturer#fromCode(int)
 * @see ANTPlusManufacturer#getCode()
 * @see ANTPlusManufacturer#getKey()
 */
public enum ANTPlusManufacturer {

    /**
     * Constants are not in code order, and lookups go through the table, so position in this list
     * affects only the order of VALUES and ordinal(). Each code must be unique across the whole
     * list, including the two-byte codes further down.
     */
    ACE_SENSOR(				0x2B,	"Ace Sensor Inc."		),
    ACORN_PROJECTS_APS(		0x4F,	"Acorn Projects ApS"	),
    ACTIGRAPHCORP(			0x167F,	"ActiGraph"				),
    ALATECH_TECHNOLOGY_LTD(	0x3A,	"Alatech Technology Ltd."	),
    ARCHINOETICS(			0x22,	"Archinoetics"			),
    A_AND_D(				0x15,	"A&D"					),
    BEURER(					0x13,	"Beurer"				),
    BF1SYSTEMS(				0x2F,	"bf1systems"			),
    BKOOL(					0x43,	"Bkool"					),
    BONTRAGER(				0x51,	"Bontrager"				),
    BREAKAWAY(				0x39,	"Breakaway"				),
    BRIM_BROTHERS(			0x2C,	"Brim Brothers"			),
    CARDIOSPORT(			0x14,	"Cardiosport"			),
    CATEYE(					0x44,	"CatEye"				),
    CICLOSPORT(				0x4D,	"CicloSport"			),
    CITIZEN_SYSTEMS(		0x24,	"Citizen Systems"		),
    CLEAN_MOBILE(			0x1A,	"Clean Mobile"			),
    CONCEPT2(				0x28,	"Concept2"				),
    DAYTON(					0x04,	"Dayton"				),
    DEXCOM(					0x1F,	"Dexcom"				),
    DYNASTREAM(				0x0F,	"Dynastream"			),
    DYNASTREAM_OEM(			0x0D,	"Dynastream OEM"		),
    ECHOWELL(				0x0C,	"Echowell"				),
    ELITE(					0x56,	"Elite"					),
    GARMIN(					0x01,	"Garmin"				),
    GARMIN_FR405_ANTFS(		0x02,	"Garmin FR405"			),
    GEONAUTE(				0x3D,	"Geonaute"				),
    GPULSE(					0x19,	"G.Pulse"				),
    HMM(					0x16,	"HMM"					),
    HOLUX(					0x27,	"Holux"					),
    IBIKE(					0x08,	"iBike"					),
    IDT(					0x05,	"IDT"					),
    ID_BIKE(				0x3E,	"IDbike"				),
    IFOR_POWELL(			0x36,	"Ifor Powell"			),
    LEMOND_FITNESS(			0x1E,	"Lemond Fitness"		),
    LIFEBEAM(				0x50,	"LifeBEAM"				),
    MAGELLAN(				0x25,	"Magellan"				),
    MAGURA(					0x54,	"Magura"				),
    MAXWELL_GUIDER(			0x37,	"Maxwell Guider"		),
    METALOGICS(				0x32,	"MetaLogics"			),
    METRIGEAR(				0x11,	"MetriGear"				),
    MIO_TECHNOLOGY_EUROPE(	0x3B,	"Mio Technology"		),
    MOXY(					0x4C,	"Moxy"					),
    NAUTILUS(				0x0E,	"Nautilus"				),
    NORTH_POLE_ENGINEERING(	0x42,	"North Pole Engineering"),
    OCTANE_FITNESS(			0x21,	"Octane Fitness"		),
    ONE_GIANT_LEAP(			0x2A,	"One Giant Leap"		),
    OSYNCE(					0x26,	"o-synce"				),
    PEAKSWARE(				0x1C,	"Peaksware"				),
    PEDAL_BRAIN(			0x1B,	"Pedal Brain"			), 
    PERCEPTION_DIGITAL(		0x2E,	"Perception Digital"	),
    PERIPEDAL(				0x48,	"PeriPedal"				),
    PHYSICAL_ENTERPRISES(	0x41,	"Physical Enterprises"	),
    PIONEER(				0x30,	"Pioneer"				),
    POWERBAHN(				0x4E,	"POWERbahn"				),
    QUARQ(					0x07,	"Quarq"					),
    ROTOR(					0x3C,	"Rotor"					),
    SARIS(					0x09,	"Saris"					),
    SAXONAR(				0x1D,	"Saxonar"				),
    SCOSCHE(				0x53,	"Scosche"				),
    SEIKO_EPSON(			0x34,	"Seiko Epson"			),
    SEIKO_EPSON_OEM(		0x35,	"Seiko Epson OEM"		),
    SIGMASPORT(				0x46,	"SIGMA SPORT"			),
    SPANTEC(				0x31,	"Spantec"				),
    SPARK_HK(				0x0A,	"Spark Technology Limited"),
    SPECIALIZED(			0x3F,	"Specialized"			),
    SRM(					0x06,	"SRM"					),
    STAGES_CYCLING(			0x45,	"Stages Cycling"		),
    STAR_TRAC(				0x38,	"Star Trac"				),
    SUUNTO(					0x17,	"Suunto"				),
    TANITA(					0x0B,	"Tanita"				),
    THE_HURT_BOX(			0x23,	"The Hurt Box"			), 
    THITA_ELEKTRONIK(		0x18,	"Thita Elektronik"		), 
    TIMEX(					0x10,	"Timex"					),
    TOMTOM(					0x47,	"TomTom"				),
    WAHOO_FITNESS(			0x20,	"Wahoo Fitness"			),
    WATTBIKE(				0x49,	"Wattbike"				),
    WELLGO(					0x52,	"Wellgo"				),
    WOODWAY(				0x55,	"Woodway"				),
    WTEK(					0x40,	"WTEK"					),
    XELIC(					0x12,	"Xelic"					),
    XPLOVA(					0x2D,	"Xplova"				),
    ZEPHYR(					0x03,	"Zephyr"				),
    _4IIIIS(				0x33,	"4iiii Innovations"		),
    NIELSEN_KELLERMAN(		0x57,	"Nielsen Kellerman"		),
    DK_CITY(				0x58,	"DK City"				),
    TACX(					0x59,	"TACX"					),
    DIRECTION_TECHNOLOGY(	0x5A,	"Direction Technology"	),
    MAGTONIC(				0x5B,	"Magtonic"				),
    _1PARTCARBON(			0x5C,	"1partCarbon"			),
    INSIDE_RIDE_TECHNOLOGIES(0x5D,  "Inside Ride Technologies"),
    SOUND_OF_MOTION(		0x5E,	"Sound of Motion"		),
    STRYD(					0x5F,	"Stryd"					),
    ICG(					0x60,	"ICG"					),
    MI_PULSE(				0x61,	"Mi Pulse"				),
    BSX_ATHLETICS(			0x62,	"BSX Athletics"			),
    LOOK(					0x63,	"Look"					),

    HEALTHANDLIFE(			0x0101,	"Health and Life"		),
    LEZYNE(					0x0102,	"Lezyne"				),
    SCRIBE_LABS(			0x0103,	"Scribe Labs"			),
    ZWIFT(					0x0104,	"Zwift"					),
    WATTEAM(				0x0105,	"Watteam"				),
    RECON(					0x0106,	"Recon Instruments"		),
    FAVERO_ELECTRONICS(		0x0107,	"Favero Electronics"	),
    DYNOVELO(				0x0108,	"Dynovelo"				),
    STRAVA(					0x0109,	"Strava"				),
    
    /**
     * DEVELOPMENT sits out of numeric order, but fromCode(0xFF) still returns it because the
     * lookup ignores declaration position.
     */
    DEVELOPMENT(	 		0xFF,	"Development"			),
    
    GIANT					(0x6c, "Giant"),

    /**
     * Fallback that fromCode returns for any code absent from the table. For example,
     * fromCode(0x64) yields INVALID because no constant declares 0x64. INVALID's own code is also
     * in the table, so fromCode(0xFFFF) returns INVALID as well.
     */
    INVALID(0xFFFF, "");

    /**
     * Cached once because values() builds a new array on each call.
     */
    public static final ANTPlusManufacturer[]	VALUES	= ANTPlusManufacturer.values();

    /**
     * Code-to-constant index filled by the static block. It must be declared before that block so
     * it already exists when the loop runs.
     */
    private static SparseArray<ANTPlusManufacturer> CODE_LOOKUP = new SparseArray<ANTPlusManufacturer>();

    /**
     * Key-to-constant index, used here to detect duplicate display keys during initialization.
     */
    private static Map<String, ANTPlusManufacturer> KEY_LOOKUP = new HashMap<String, ANTPlusManufacturer>();

    static {
        // Runs after all constants and VALUES exist, because static initializers execute in
        // textual order after the enum constants are created.
        for (ANTPlusManufacturer e : VALUES) {
            // indexOfKey returns a negative value when the code is absent, so only a first
            // occurrence is stored and a repeat throws.
            if (CODE_LOOKUP.indexOfKey(e.code) < 0) {
                CODE_LOOKUP.put(e.code, e);
            } else {
                // Thrown from the static initializer, so the first access to the enum fails with
                // ExceptionInInitializerError and the message names the clashing code.
                throw new AssertionError("Non unique code " + e.code);
            }
            // Map.put returns the previous value for the key, so a non-null result means two
            // constants share the same display key.
            if (KEY_LOOKUP.put(e.key, e) != null) {
                throw new AssertionError("Non unique key");
            }
        }
    }

    /**
     * Raw ANT+ manufacturer identifier, matched against the integer a device reports.
     */
    private final int code;

    /**
     * Human-readable manufacturer name, forwarded as the manufacturer name packet by the
     * device-info receiver.
     */
    private final String key;

    private ANTPlusManufacturer(int code, String key) {
        this.code = code;
        this.key = key;
    }

    public int getCode() {
        return code;
    }

    public String getKey() {
        return key;
    }

    /**
     * @param code the ANT+ manufacturer code
     * @return the matching manufacturer, or {@link #INVALID} if the code is unknown
     */
    public static ANTPlusManufacturer fromCode(int code) {
        // SparseArray.get returns null for a missing key, and the next line maps that to INVALID.
        ANTPlusManufacturer manufacturer = CODE_LOOKUP.get(code);
        return manufacturer != null ? manufacturer : INVALID;
    }
}
