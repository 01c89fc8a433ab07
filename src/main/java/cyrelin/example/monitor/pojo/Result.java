/*
 * BaseResult envelope that also carries a typed data payload.
 */
package cyrelin.example.monitor.pojo;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class Result<T> extends BaseResult {
    private T data;
}
