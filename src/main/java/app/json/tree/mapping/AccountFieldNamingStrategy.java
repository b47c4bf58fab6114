package app.json.tree.mapping;

import com.velledex.agent.messaging.model.Account;

import f.e.d.e_2;

import java.lang.reflect.Field;

public class AccountFieldNamingStrategy implements e_2 {
    @Override
    public String f(Field f) {
        if(Account.class.equals(f.getDeclaringClass())) {
            String fieldName = f.getName();
            // Only fields declared on Account lose one leading underscore, e.g. _id becomes id;
            // other classes keep their names as is.
            if(fieldName.charAt(0) == '_') {
                return fieldName.substring(1);
            } else {
                return fieldName;
            }
        }
        return f.getName();
    }
}
