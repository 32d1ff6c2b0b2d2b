/*
 * Callback that receives each incoming message once it is decoded into a MessageEntity.
 */
package org.braretro.bootstrap.client;

import org.braretro.bootstrap.property.Message;

public interface MessageListener {
	void read(Message message);
}
