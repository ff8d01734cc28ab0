/*
 * Background task that fetches the EmailAccount of an AccountSelection. run queries by account id
 * and user code only when an id is set and no account is cached, loading just the first row.
 * runSwingUpdate then refreshes the view and resets the cursor.
 */
package app.filters.ui;

import com.uvc.database.ResultSetInterface;

import app.data.EmailAccountQuery;
import com.uvc.mail.EmailAccount;
import com.uvc.ui.BackgroundTask;

class DataLoader implements BackgroundTask {

    final AccountSelection owner;

    DataLoader(final AccountSelection owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (this.owner.accountId != 0 && this.owner.account == null) {
            // Assigned before the query, so an empty result still leaves an account object and
            // later runs skip the query.
            this.owner.account = new EmailAccount();
            ResultSetInterface resultSet = new EmailAccountQuery(0, this.owner.accountId, this.owner.userInfo.getUserIDCode(), 0, this.owner.session).getResultSet();

            if (resultSet != null) {
                if (resultSet.moveNext()) {
                    this.owner.account.load(resultSet);
                }
                resultSet.close();
            }
        }
    }

    @Override
    public void runSwingUpdate() {
        this.owner.refreshView();
        this.owner.setCursor(null);
    }
}
