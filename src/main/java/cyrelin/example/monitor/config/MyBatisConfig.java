/*
 * Registers the MyBatis-Plus mapper interfaces found in the mapper package, and supplies the
 * interceptor that rewrites paged queries into H2-dialect SQL with limits and a count query.
 */
package cyrelin.example.monitor.config;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@MapperScan("cyrelin.example.monitor.mapper")
public class MyBatisConfig {

    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        PaginationInnerInterceptor p = new PaginationInnerInterceptor(DbType.H2);
        // Raising the cap to Long.MAX_VALUE means the page length the client asks for is never
        // trimmed.
        p.setMaxLimit(Long.MAX_VALUE);
        interceptor.addInnerInterceptor(p);
        return interceptor;
    }

}
