package push;

/**
 * A voice message that came by push: limit is its message id, payload its audio (Base64), content
 * its sender's name, sessionIndex and sessionTag its room.
 */
public class PushMessage {
    /**
     * The push id, which MessageDispatcher also uses as its key.
     */
    public String id;
    public long limit;
    public int sequence;
    public String category;
    public String subTitle;
    public int sessionIndex;
    public String sessionTag;
    public String payload;
    public String content;
    public int count;
    public boolean local;
    public boolean fromPush;
    public boolean defaultPriority;
}
