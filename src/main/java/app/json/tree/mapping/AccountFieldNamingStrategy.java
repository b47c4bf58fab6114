/*
 * Gson naming rule that strips one leading underscore from fields declared directly on Account, so
 * _id is read and written as id; every other field keeps its Java name.
 */
package app.json.tree.mapping;

import com.velledex.agent.messaging.model.Account;

import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

public class AccountFieldNamingStrategy implements FieldNamingStrategy {
    @Override
    public String translateName(Field f) {
        if(Account.class.equals(f.getDeclaringClass())) {
            String fieldName = f.getName();
            if(fieldName.charAt(0) == '_') {
                return fieldName.substring(1);
            } else {
                return fieldName;
            }
        }
        return f.getName();
    }
}
