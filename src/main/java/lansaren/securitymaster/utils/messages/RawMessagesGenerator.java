/*
 * Contract for producing one encoded sample message for a message class.
 */
package lansaren.securitymaster.utils.messages;

import lansaren.qsrv.hf.pub.RawMessage;

public interface RawMessagesGenerator {
    RawMessage generateForType(Class<?> clazz);
}
