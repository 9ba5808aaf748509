/*
 * Base class and factory for muscle oxygen data pages: create reads the page number from byte 0,
 * resolves it through ANTMoxyPageType and builds the matching subclass.
 */
package com.ralrevio.connector.pages.antplus.muscleoxygen;

import com.ralrevio.common.codecs.Decode;
import com.ralrevio.common.log.Logger;
import com.ralrevio.connector.pages.ANTDataPage;

public abstract class ANTDataPageMoxy extends ANTDataPage {

    public final static Logger L = new Logger("ANTDataPageMoxy");

    public abstract ANTMoxyPageType getANTDataPageMoxyType();

    public static ANTDataPageMoxy create(byte[] content) {
        int pageNumber = Decode.uint8(content[0]);
        ANTMoxyPageType pageType = ANTMoxyPageType.fromPageNumber(pageNumber);

        // Only measurement pages become objects; command pages and unknown numbers return null,
        // and unknown ones are logged. An empty array throws at content[0].
        switch (pageType) {
            case COMMANDS:
                break;
            case MEASUREMENT:
                return new ANTMoxyMeasurementPage(content);
            case UNKNOWN:
                L.w("create unknown page number", pageNumber);
                break;
            default:
                // Reached only if a constant is added to ANTMoxyPageType without a case here.
                Logger.assert_(pageType);
                break;
        }

        return null;
    }

}
