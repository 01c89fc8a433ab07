/*
 * Serves the alarm list page: a GET to /alarm/list returns the view named alarm/list with an empty
 * model.
 */
package cyrelin.example.monitor.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/alarm")
public class AlarmController {


    @GetMapping("list")
    public ModelAndView list() {
        return new ModelAndView("alarm/list");
    }

}
