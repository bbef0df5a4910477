package lu.fenvorix.nexu.applet;

import com.licel.jcardsim.io.JavaxSmartCardInterface;
import com.licel.jcardsim.utils.AIDUtil;

import javacard.framework.AID;
import lu.fenvorix.nexu.applet.constants.AppletConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains the source code to start a virtual smart card based on a
 * java implementation of the ISO applet
 */
public class BixVReaderCardStarter {

	private static final Logger logger = LoggerFactory.getLogger(BixVReaderCardStarter.class.getName());

	public void runVirtualSmartCard() {
		// call java simulator
		logger.info("Starting Virtual Smart Card with iso applet...");
        // Applet setup runs only if the card main returned without throwing.
        boolean appletStarted;
        try {
            BixVReaderCard.main(new String[0]);
            appletStarted = true;
            logger.info("Virtual Smart Card applet prepared");
        } catch (Exception e) {
            appletStarted = false;
            logger.error("Unable to prepare Virtual Smart Card!", e);
        }

		if(appletStarted) {
			// enables handling of card
            logger.info("Select applet for Virtual Smart Card...");

            JavaxSmartCardInterface simulator = new JavaxSmartCardInterface();

            // select applet
            AID appletAID = AIDUtil.create(AppletConstants.APPLET_AID);
            // No install parameters: empty array, offset 0, length 0. The same AID must be used to
            // create and to select.
            simulator.createApplet(appletAID, new byte[]{}, (short) 0, (byte) 0);
            simulator.selectApplet(appletAID);
            
            logger.info("Applet for Virtual Smart Card has been selected");
		}
	}
}
