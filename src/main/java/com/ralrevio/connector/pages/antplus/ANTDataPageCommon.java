package com.ralrevio.connector.pages.antplus;

import com.ralrevio.connector.pages.ANTDataPage;

/**
 * Base of the ANT+ common data pages, which every ANT+ sensor may send whatever its profile.
 */
public abstract class ANTDataPageCommon extends ANTDataPage {

}
