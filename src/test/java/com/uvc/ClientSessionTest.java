package com.uvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ClientSessionTest {

	@Test
	void theStartShowsTheMainWindowWithBothModules() throws Exception{
		ClientSession session = new ClientSession("alice");
		SwingUtilities.invokeAndWait(session::showMainWindow);
		try{
			assertTrue(session.getMainWindow().isShowing());
			assertEquals(2, session.modulePane.getTabCount());
			assertTrue(session.menuBar.getMenuCount() > 0);
		}finally{
			SwingUtilities.invokeAndWait(session.getMainWindow()::dispose);
		}
	}
}
