/* Replacement of the base tax library (kd.taxc.bdtaxr): plain stand-in of the declaration message sender (records what it would send). */
package kd.taxc.bdtaxr.common.mq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DeclareMQSender {
    /** The messages sent, oldest first (declare, skssqq, skssqz, type, operationKey, data). */
    public static final List<Map<String, Object>> SENT = Collections.synchronizedList(new ArrayList<>());

    public static void sendMQBeforeDelete(DynamicObject declare, Date skssqq, Date skssqz, String type, String operationKey,
                                          List<DeclareMQMessageData> data) {
        Map<String, Object> message = new HashMap<>();
        message.put("declare", declare);
        message.put("skssqq", skssqq);
        message.put("skssqz", skssqz);
        message.put("type", type);
        message.put("operationKey", operationKey);
        message.put("data", data);
        SENT.add(message);
    }
}
