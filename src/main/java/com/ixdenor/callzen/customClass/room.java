package com.ixdenor.callzen.customClass;

//         "status": "O",
//         "lastmessage": "TEST 2",
//         "topic": "TEST 2",
//         "room_id": "1"

public class room {
    /**
     * Field names mirror the JSON keys listed above.
     */
    public String username;
    public String status;
    public String lastmessage;
    public String topic;
    public String room_id;

}
