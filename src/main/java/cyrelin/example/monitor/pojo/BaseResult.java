/*
 * Response envelope with a status that defaults to 200, and a message.
 */
package cyrelin.example.monitor.pojo;

import lombok.Data;

@Data
public class BaseResult {
    private Integer status = 200;
    private String message;
}
